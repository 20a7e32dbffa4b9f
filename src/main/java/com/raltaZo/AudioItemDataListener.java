package com.raltaZo;

/**
 * Routes download results for one AudioItem back to the activity.
 */
final class AudioItemDataListener implements TrackDataDownloader.DownloadListener
{
	final Audioplayer_1590773651_5a8e4f7e79 activity;
	final AudioItem audioItem;

	AudioItemDataListener(Audioplayer_1590773651_5a8e4f7e79 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Hand the received <code>trackData</code> for <code>audioItem</code> to
	 * the activity.
	 * 
	 * @param trackData
	 *            The received track data.
	 */
	@Override
	public void onTrackDataLoaded(TrackData trackData)
	{
		activity.onTrackDataReceived(audioItem, trackData);
	}

	/**
	 * Remember <code>fileName</code> in the activity when <code>status</code>
	 * is one of the error codes -3 or -1.
	 * 
	 * @param fileName
	 *            TrackDownloader's last filename.
	 * @param status
	 *            TrackDownloader's last error.
	 */
	@Override
	public void onError(String fileName, int status)
	{
		switch (status)
		{
			case -3:
			case -1:
			{
				// Only status -3 or -1 records the name. Other statuses are ignored, and a later
				// matching error overwrites the earlier name.
				activity.failedTrackDataFileName = fileName;
			}
		}
	}
}
