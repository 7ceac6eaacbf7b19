/*
 * Draws a white 100 by 400 key image and a five-row header onto a 612 by 792 point page, then
 * finds the box that holds every white pixel. It checks that the box ends on the last row of the
 * printable area and that no pixel inside it has another colour. The page is a BufferedImage so
 * the drawing can be read back pixel by pixel. It starts black, so any gap or header text inside
 * the box counts as covered.
 */
package com.torvodor.viewer.command.keyimage;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.Test;

/** A key image printed on a page whose printable area starts one inch in, as printers report it. */
public class PrintAllKeyImagesTest {

    @Test
    public void imageFillsTheSpaceBelowTheHeader() {
        Paper aPaper = new Paper();
        aPaper.setSize(612, 792);
        // The printable area runs from 72 to 72 + 648 = 720 points down, so its last pixel row is
        // 719, which the bottom assertion expects.
        aPaper.setImageableArea(72, 72, 468, 648);
        PageFormat aFormat = new PageFormat();
        aFormat.setPaper(aPaper);

        BufferedImage aPage = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D aGraphics = aPage.createGraphics();
        aGraphics.setColor(Color.RED);
        BufferedImage aKeyImage = new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D aKeyGraphics = aKeyImage.createGraphics();
        aKeyGraphics.setColor(Color.WHITE);
        aKeyGraphics.fillRect(0, 0, 100, 400);
        aKeyGraphics.dispose();

        String[] aTitles = {"Name:", "MRN:", "DOB:", "Code:", "Ref. Phys:"};
        // The first left value is far longer than the others, so the header has to take more width
        // than usual.
        String[] aLeftData = {"DOE^JOHNATHAN^ALEXANDER^BARTHOLOMEW^MAXIMILIAN^III", "123", "19700101", "000-0012-345", "SMITH"};
        String[] aRightData = {"1", "CHEST", "20260101", "A1", "1200"};
        // The same titles serve both header columns, and page index 0 asks for the first page.
        new PrintAllKeyImages().renderImage(aGraphics, aFormat, 0, aKeyImage, aTitles, aLeftData, aTitles, aRightData);
        aGraphics.dispose();

        // The top and left start past the page and the bottom and right start at -1, so the first
        // white pixel sets all four; with no white pixel the bottom stays -1 and the first
        // assertion fails.
        int aWhite = Color.WHITE.getRGB(), aTop = 792, aBottom = -1, aLeft = 612, aRight = -1;
        for (int y = 0; y < 792; y++)
            for (int x = 0; x < 612; x++)
                if (aPage.getRGB(x, y) == aWhite) {
                    aTop = Math.min(aTop, y); aBottom = Math.max(aBottom, y);
                    aLeft = Math.min(aLeft, x); aRight = Math.max(aRight, x);
                }

        // The image reaches the bottom of the printable area, and no header text lies on it.
        assertEquals(72 + 648 - 1, aBottom);
        // Counts every non-white pixel inside the white box, so header text drawn over the image
        // or black left inside it makes the count non-zero.
        int aCovered = 0;
        for (int y = aTop; y <= aBottom; y++)
            for (int x = aLeft; x <= aRight; x++)
                if (aPage.getRGB(x, y) != aWhite)
                    aCovered++;
        assertEquals(0, aCovered);
    }
}
