/*
 * Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo; a native renderer that no registry
 * serves). Plain: it opens the document file, counts its page objects, reads the page size from
 * the first MediaBox and draws a plain blank page with a frame instead of the page content.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

	private String text;
	private int pageCount;
	private float pageWidth;
	private float pageHeight;

	/** A handle to stop a running render; the plain renderer never runs long enough to need it. */
	public class Cookie {
		private boolean aborted;

		public Cookie() {
		}

		public void abort() {
			aborted = true;
		}

		public boolean isAborted() {
			return aborted;
		}

		public void destroy() {
		}
	}

	public MuPDFCore(Context context, String filename) throws Exception {
		File file = new File(filename);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		} finally {
			in.close();
		}
		text = new String(data, "ISO-8859-1");
		if (!text.startsWith("%PDF")) {
			throw new IOException("Cannot open document: " + filename);
		}
		Matcher m = PAGE.matcher(text);
		while (m.find()) {
			pageCount++;
		}
		if (pageCount == 0) {
			pageCount = 1;
		}
	}

	public int countPages() {
		return pageCount;
	}

	/** Reads the page size (the first MediaBox; US Letter when there is none). */
	public synchronized PointF getPageSize(int page) {
		Matcher m = MEDIA_BOX.matcher(text);
		if (m.find()) {
			pageWidth = Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
			pageHeight = Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
		} else {
			pageWidth = 612;
			pageHeight = 792;
		}
		return new PointF(pageWidth, pageHeight);
	}

	public int getPDFWidth() {
		return (int) pageWidth;
	}

	public int getPDFHeight() {
		return (int) pageHeight;
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into bm:
	 * a white page with a grey frame at the page edges.
	 */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH, Cookie cookie) {
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		Paint frame = new Paint();
		frame.setColor(Color.LTGRAY);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(2);
		canvas.translate(-patchX, -patchY);
		canvas.drawRect(1, 1, pageW - 1, pageH - 1, frame);
	}

	public synchronized void onDestroy() {
		text = null;
	}
}
