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
	 * is ERROR_NOT_FOUND or ERROR_UNREADABLE.
	 * 
	 * @param fileName
	 *            TrackDataDownloader's location.
	 * @param status
	 *            TrackDataDownloader's error code.
	 */
	@Override
	public void onError(String fileName, int status)
	{
		switch (status)
		{
			case TrackDataDownloader.ERROR_NOT_FOUND:
			case TrackDataDownloader.ERROR_UNREADABLE:
			{
				// Only these two record the name. Other statuses are ignored, and a later
				// matching error overwrites the earlier name.
				activity.failedTrackDataFileName = fileName;
			}
		}
	}
}
