package com.raltaZo;

final class AudioplayerActivity$16 implements DownloadManager.DownloadListener
{

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$16(final AudioplayerActivity outerObj,
							  AudioItem ai)
	{
		outer = outerObj;
		audioItem = ai;
	}// constructor


	@Override
	public final void onLoadFinished(LoadResult result)
	{
		AudioplayerActivity.access$2900(outer, audioItem, result);
	}// onLoadFinished


	@Override
	public final void onLoadFailed(String source, int result)
	{
		// Only result codes -3 and -1 record the failed source. All other codes are ignored.
		if ((result == -3) ||
			(result == -1)) {
			outer.failedSource = source;
		}// if
	}// onLoadFailed
	
}// 16
