// Stand-in for coreprogress's io.github.lizhangqu.coreprogress.ProgressHelper: wraps a response
// body so that reading it reports progress to a ProgressListener.
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressHelper {

	public static ResponseBody withProgress(final ResponseBody body, final ProgressListener listener) {
		if (body == null || listener == null) {
			return body;
		}
		return new ResponseBody() {
			private BufferedSource source;

			@Override
			public MediaType contentType() {
				return body.contentType();
			}

			@Override
			public long contentLength() {
				return body.contentLength();
			}

			@Override
			public BufferedSource source() {
				if (source == null) {
					source = Okio.buffer(new ForwardingSource(body.source()) {
						private final long startTime = System.currentTimeMillis();
						private long numBytes = 0;

						@Override
						public long read(Buffer sink, long byteCount) throws IOException {
							long read = super.read(sink, byteCount);
							if (read != -1) {
								numBytes += read;
								long total = body.contentLength();
								float percent = total > 0 ? numBytes * 100f / total : -1;
								long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
								float speed = numBytes * 1000f / elapsed;
								listener.onProgressChanged(numBytes, total, percent, speed);
							}
							return read;
						}
					});
				}
				return source;
			}
		};
	}
}
