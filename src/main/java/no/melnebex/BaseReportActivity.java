package no.melnebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

import no.melnebex.hseq.ilc.R;

/**
 * Base of the screens that build a PDF of their report: the PDF fonts, the page counter and the
 * Watermark page event that lays the faded logo under every page.
 */
public class BaseReportActivity extends BaseHSEQActivity {

	/**
	 * All PDF fonts derive from 12 pt Times-Roman; only size and weight vary.
	 */
	protected static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	protected static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);

	protected static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	protected static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	protected static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	protected static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	protected static final Font boldFont9 = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
	protected static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	protected static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	protected static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Pages ended so far plus one; subclasses reset it to 1 before each document opens.
	 */
	protected int pageNumberForPDF = 1;

	/**
	 * Page event that prints the page number at the bottom and lays the watermark logo, faded, in
	 * the middle of every page under the content, and counts the pages.
	 */
	public class Watermark extends PdfPageEventHelper {

		private Image logo;

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			pageNumberForPDF++;
			try {
				ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
						new Phrase(String.valueOf(writer.getPageNumber()), boldFont12), document.getPageSize().getWidth() / 2, 18, 0);
				if (logo == null) {
					logo = Image.getInstance(getImageStream(getResources(), R.drawable.logo_watermark).toByteArray());
					float maxWidth = document.getPageSize().getWidth() * 0.6f;
					if (logo.getWidth() > maxWidth) {
						logo.scaleToFit(maxWidth, document.getPageSize().getHeight());
					}
				}
				float x = (document.getPageSize().getWidth() - logo.getScaledWidth()) / 2;
				float y = (document.getPageSize().getHeight() - logo.getScaledHeight()) / 2;
				logo.setAbsolutePosition(x, y);

				PdfContentByte under = writer.getDirectContentUnder();
				under.saveState();
				PdfGState state = new PdfGState();
				state.setFillOpacity(0.15f);
				under.setGState(state);
				under.addImage(logo);
				under.restoreState();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes a drawable and re-encodes it as PNG bytes for iText's Image.getInstance.
	 */
	public static ByteArrayOutputStream getImageStream(Resources resources, int key) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, key);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}
}
