/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It draws
 * through a MIDP 2.0 Graphics; a horizontal flip is drawn with drawRegion and a mirror transform.
 * Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (manipulation == FLIP_HORIZONTAL) {
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			// Other manipulations draw unchanged here; Nokia's DirectGraphics applies them.
			graphics.drawImage(img, x, y, anchor);
		}
	}
}
