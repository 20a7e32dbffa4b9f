package com.raltaZo;

final class AudioplayerActivity$18 implements Runnable
{

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$18(final AudioplayerActivity outerObj,
							  AudioItem ai)
	{
		outer = outerObj;
		audioItem = ai;
	}// constructor


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$4500(outer);
		AudioplayerActivity.access$4700(outer);
		// Only the title and filename are known here. The other fields are blanked so an earlier
		// track's values are not shown.
		outer.detailsTitle = audioItem.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsComment = "";
		outer.detailsFilename = audioItem.filename;
		AudioplayerActivity.access$4300(outer);
		outer.detailsReady = true;
		outer.showDialog(2);
	}// run
	
}// 18
