// Stand-in for the surrounding server's PDF helpers: the report fonts, iText's built-in Helvetica.
package com.adventnet.me.opmanager.server.util;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

public class PDFUtil {

    public BaseFont getPDFFont() throws Exception {
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }

    public BaseFont getPDFHeaderFont() throws Exception {
        return BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }

    public int getHeaderFontStyle() {
        return Font.BOLD;
    }
}
