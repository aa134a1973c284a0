/*
 * Wraps the stream handed to writeTo, so that every chunk the multipart entity writes reports the
 * running byte count and the total content length to the listener. The count restarts at 0 on each
 * writeTo call, because a new wrapper is created each time.
 */
package com.jalroria.common.custom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 파일 업로드를 위한 Multipartentity 에서 업로드시 읽어지는 정보값을 알기위한 Custom Class.
 * 업로드 시 읽어진 값을 상속받은 콜백함수에서 받는다. 
 */
public class Custom_MultipartEntity extends MultipartEntity {
	private final ProgressListener progressListener;

	public Custom_MultipartEntity(final ProgressListener progressListener) {
		super();
		this.progressListener = progressListener;
	}

	public Custom_MultipartEntity(final HttpMultipartMode mode, final ProgressListener progressListener) {
		super(mode);
		this.progressListener = progressListener;
	}

	public Custom_MultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener progressListener) {
		super(mode, boundary, charset);
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The total is taken once per write. By the HttpEntity contract it is negative when the
		// length is unknown.
		super.writeTo(new ProgressOutputStream(outstream, progressListener, getContentLength()));
		
	}
	
	private static class ProgressOutputStream extends FilterOutputStream {

		private OutputStream out;
		private final ProgressListener listener;
		private long transferred;
		private long totalLength;
		public ProgressOutputStream(final OutputStream out, final ProgressListener listener, long totalLength) {
			super(out);
			this.listener = listener;
			this.totalLength = totalLength;
			this.out = out;
		    transferred = 0L;
		}
		
		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// This writes the whole chunk to the wrapped stream in one call, instead of going
			// through FilterOutputStream's array write, which writes one byte at a time. Only
			// array writes are counted here.
			out.write(buffer, offset, length);
			transferred += length;
			
			// The listener runs on the writing thread after every chunk, with the cumulative
			// total; it must be non-null.
			listener.transferred(totalLength, transferred);
		}
		
	}

	/**
	 * 업로드하는 파일 정보의 받기 위해 리스너 함수
	 */
	public interface ProgressListener {
		/**
		 * 업로드 업데이트시에 호출된다.
		 * @param contentLengthParam 업로드 진행하는 컨텐츠의 크기.
		 * @param transferredParam 업로드중인 진행률.
		 */
		void transferred(long contentLengthParam, long transferredParam);
		
	}
	
	
}
