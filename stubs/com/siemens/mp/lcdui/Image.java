// Stand-in for the Siemens pixel API (com.siemens.mp.lcdui.Image), which no registry serves: reads
// a pixel through getRGB and writes one into a mutable image through its Graphics.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Graphics;

public class Image {
    public static int getPixelColor(javax.microedition.lcdui.Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    public static void setPixelColor(javax.microedition.lcdui.Image image, int x, int y, int color) {
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(x, y, 1, 1);
    }
}
