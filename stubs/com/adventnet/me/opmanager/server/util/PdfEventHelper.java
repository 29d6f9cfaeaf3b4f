// Stand-in for the surrounding server's PDF page events: the report title at the top of each page.
package com.adventnet.me.opmanager.server.util;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class PdfEventHelper extends PdfPageEventHelper {

    private final BaseFont headerFont;
    private final int headerFontStyle;
    private final String title;

    public PdfEventHelper(Document document, BaseFont font, BaseFont headerFont, int headerFontStyle, String title) {
        this.headerFont = headerFont;
        this.headerFontStyle = headerFontStyle;
        this.title = title;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte content = writer.getDirectContent();
        content.beginText();
        content.setFontAndSize(headerFont, 12);
        content.showTextAligned(PdfContentByte.ALIGN_LEFT, title, document.left(), document.top() + 10, 0);
        content.endText();
    }
}
