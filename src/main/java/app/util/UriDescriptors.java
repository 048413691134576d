/*
 * Opens a ParcelFileDescriptor for a content Uri. It tries openFileDescriptor first, then
 * openAssetFileDescriptor, then, for "r" only, the descriptor under an input stream. For read use,
 * a descriptor that is not at position 0, cannot report its position, or covers only part of a
 * file is wrapped in a read-only StorageManager proxy. The proxy's UriProxyCallback serves reads
 * at any offset by seeking, or by reopening the Uri and reading forward. Proxy callbacks run on
 * ZApp's Handler.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import ru.dornezo.zflasherstm32.ZApp;

abstract class UriDescriptors {

	public static ParcelFileDescriptor openDescriptor(Context context, Uri uri, String mode) throws IOException {
		ParcelFileDescriptor inFd = openFromResolver(context, uri, mode);

		// Null and the write modes "w" and "wt" are returned as they are, because the proxy is
		// read-only. Every other mode goes on to the position check.
		if (inFd == null || "w".equals(mode) || "wt".equals(mode))
			return inFd;

		try {
			FileDescriptor fd = inFd.getFileDescriptor();
			// An lseek of 0 from SEEK_CUR reads the position without moving it. At 0 the
			// descriptor is returned directly; any other position, or an lseek error such as
			// ESPIPE on a pipe, falls through to the proxy.
			long pos = Os.lseek(fd, 0, OsConstants.SEEK_CUR);
			if (pos == 0)
				return inFd;
		} catch (ErrnoException e) {

		}

		// Not seekable: wrap it in a proxy that can reopen and skip on seeks
		StorageManager sm = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		
		// This size is what onGetSize reports, and start is 0 because the proxy covers the whole
		// Uri.
		long size = AppUtils.getFileSize(context, uri);

        return sm.openProxyFileDescriptor
        	(ParcelFileDescriptor.MODE_READ_ONLY, new UriProxyCallback(inFd, uri, size, 0), ZApp.getHandler());
	}

	private static ParcelFileDescriptor openFromResolver(Context context, Uri uri, String mode) {

		ContentResolver resolver = context.getContentResolver();

		try {
			ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, mode);
			if (fd != null)
				return fd;
		} catch (IOException ignored) {}

		try {
			AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, mode);
			if (afd != null && (afd.getStartOffset() == 0 || "w".equals(mode) || "wt".equals(mode)))
				return afd.getParcelFileDescriptor();
			// Part of a larger file: read through the proxy, counted from the part's start offset.
			if (afd != null)
				return ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE))
						.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, new UriProxyCallback(
						afd.getParcelFileDescriptor(), uri, afd.getLength(), afd.getStartOffset()), ZApp.getHandler());
		} catch (IOException ignored) {}

		// Last fallback, for "r" only: the stream's descriptor is duplicated so the result stays
		// valid after the finally block closes the stream.
		if ("r".equals(mode)) {
			InputStream is = null;
			try {
				is = resolver.openInputStream(uri);
				if (is instanceof FileInputStream) {
					FileDescriptor fd = ((FileInputStream) is).getFD();
					if (fd != null)
						return ParcelFileDescriptor.dup(fd);
				}
				// A stream of any other type gives null, and exceptions also end in the null
				// below.
				return null;
			} catch (Exception ignored) {
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception ignored) {}
				}
			}
		}

		return null;
	}

	private static class UriProxyCallback extends ProxyFileDescriptorCallback {
		/**
		 * Replaced when onRead reopens the Uri; onRelease closes whichever descriptor is current.
		 */
		private ParcelFileDescriptor descriptor;
		private final Uri uri;
		/**
		 * Offset within the part, counted from start, where the next read will happen.
		 */
		private long position;
		private final long size;
		private final long start;
		
		UriProxyCallback(ParcelFileDescriptor in, Uri uri, long size, long start) {
			descriptor = in;
			this.uri = uri;
			this.size = size;
			this.start = start;
			// A descriptor that has already moved on is seeked back on the first read; one that
			// cannot seek counts as being at its start.
			try {
				// For example, with start 100 and the descriptor at byte 100, position is 0.
				position = Os.lseek(in.getFileDescriptor(), 0, OsConstants.SEEK_CUR) - start;
			} catch (ErrnoException e) {
				position = 0;
			}
		}
		
		@Override
		public long onGetSize() throws ErrnoException {
			return size;
		}
		
		@Override
		public int onRead(long offset, int size, byte[] data) throws ErrnoException {	
			// Sequential reads skip the seek: after n bytes are read at offset, position is offset
			// + n, which matches the next request.
			if (position != offset) {
				FileDescriptor fd = descriptor.getFileDescriptor();	
				long pos;
				try {
					// Seeks to the absolute offset and then subtracts start. With start 100 and
					// offset 50 it seeks to 150, and pos becomes 50.
					pos = Os.lseek(fd, start + offset, OsConstants.SEEK_SET) - start;
				} catch (ErrnoException e) {
					pos = -1;
				}
			
				// When lseek fails, as on a pipe, or cannot reach the offset, reopen the uri from
				// the start and read forward to it.
				if (pos != offset) {
					Context context = ZApp.getInstance();
					if (context != null) {
						try {
							descriptor.close();
							// The reopened descriptor reads from the file's beginning, so start +
							// offset bytes are skipped. skip returns 0 only when every byte was
							// consumed.
							descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
							if (descriptor != null) {
								if (skip(descriptor.getFileDescriptor(), start + offset) == 0)
									pos = offset;
							}
						} catch (IOException e) {
							
						}
					}
				}
				
				// Ends with EINVAL when neither the seek nor the reopen reaches the offset, and
				// also when there is no application context.
				if (pos != offset)
					throw new ErrnoException("Seek failed", OsConstants.EINVAL);

				position = pos;
			}
			int n = -1;
		
			try {
				// A short read is returned as it is. An InterruptedIOException leaves n at -1,
				// which is reported as a read failure.
				n = Os.read(descriptor.getFileDescriptor(), data, 0, size);
			} catch (InterruptedIOException e) {
			}
		
			if (n < 0)
				throw new ErrnoException("Read failed", OsConstants.EINVAL);
			position += n;
			return n;
		}
		
		@Override
		public void onRelease() {
			try {
				if (descriptor != null)
					descriptor.close();
			} catch (IOException ignored) {}
		}
		
		// Reads and discards bytes, returns how many could not be skipped
		private static long skip(FileDescriptor fd, long bytes) throws ErrnoException, InterruptedIOException {
			
			// Reads in chunks of at most 2048 bytes. Skipping 5000 bytes reads 2048, 2048 and 904
			// and returns 0; skipping 0 bytes reads nothing.
			int reqSize = (int)Math.min(2048, bytes);    
			byte[] b = new byte[reqSize];	

			while (bytes > 0) {
				int n = Os.read(fd, b, 0, (int)Math.min(reqSize, bytes));
				if (n < 0)
					break;
				bytes -= n;
			}
			
			return bytes;
		}	
	}
}
