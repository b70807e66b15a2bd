// Stand-in for coreprogress's io.github.lizhangqu.coreprogress.ProgressListener: told how much of a
// body has been read (no caller implements it yet; this is the one callback).
package io.github.lizhangqu.coreprogress;

public interface ProgressListener {

	/**
	 * @param numBytes   bytes read so far
	 * @param totalBytes the body's length, -1 when unknown
	 * @param percent    0..100, -1 when the length is unknown
	 * @param speed      bytes per second since reading started
	 */
	void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
