package com.melvarex.events;

/**
 * Évènement envoyé à chaque changement d'état du téléchargement d'un numéro.
 */
public class IssueDownloadEvent
{
	private final String issueContentId;
	private final DownloadState downloadState;
	/**
	 * The value is stored as given. Keeping it within 0 to 100 is up to the sender.
	 */
	private final int progress;

	/**
	 * The content id is the only link between the event and its issue.
	 */
	public IssueDownloadEvent(String issueContentId, DownloadState downloadState, int progress)
	{
		this.issueContentId = issueContentId;
		this.downloadState = downloadState;
		this.progress = progress;
	}

	public String getIssueContentId()
	{
		return issueContentId;
	}

	public DownloadState getDownloadState()
	{
		return downloadState;
	}

	/**
	 * @return l'avancement du téléchargement en pourcentage (0 à 100)
	 */
	public int getProgress()
	{
		return progress;
	}

	public enum DownloadState
	{
		PENDING,
		STARTED,
		RUNNING,
		PAUSED,
		SUCCESSFUL,
		FAILED,
		PENDING_CANCELLED,
		DOWNLOAD_CANCELLED
	}
}
