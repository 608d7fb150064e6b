package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Télécharge une image dans un fichier, sur le pool donné. Le dossier d'une publicité porte sa
 * date de modification : une image déjà présente y est celle de cette version et n'est pas
 * téléchargée à nouveau. Les callbacks sont appelés sur un thread du pool.
 */
public class ImageFetcher extends ContextWrapper
{
	private final ExecutorService executorService;

	public ImageFetcher(Context context, ExecutorService executorService)
	{
		super(context);
		this.executorService = executorService;
	}

	public void loadImage(String imageURL, String folderPath, String fileName, ImageFetcherCallback callback)
	{
		executorService.execute(() -> {
			File imageFile = new File(folderPath, fileName);
			if (!imageFile.exists())
			{
				try
				{
					download(imageURL, imageFile);
				}
				catch (IOException e)
				{
					// The partial file is deleted so the next call downloads it again instead of
					// reusing it.
					imageFile.delete();
					callback.onImageLoadFailed();
					return;
				}
			}
			callback.onImageLoadedAtFilePath(imageFile.getAbsolutePath());
		});
	}

	private void download(String imageURL, File imageFile) throws IOException
	{
		// An empty URL goes through the same failure path as a network error, ending in
		// onImageLoadFailed.
		if (Utils.isEmptyString(imageURL)) throw new IOException("Pas d'adresse d'image");

		HttpURLConnection connection = (HttpURLConnection) new URL(imageURL).openConnection();
		try
		{
			// Any status but 200 is a failure, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());

			// The mkdirs result is ignored. If the folder cannot be made, FileOutputStream throws
			// and the failure path runs.
			imageFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(imageFile))
			{
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
			}
		}
		finally
		{
			// The connection is released on success and on failure alike.
			connection.disconnect();
		}
	}

	public interface ImageFetcherCallback
	{
		void onImageLoadedAtFilePath(String imagePath);

		void onImageLoadFailed();
	}
}
