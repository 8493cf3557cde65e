// Stand-in for G4P (g4p_controls), which no registry serves: an image button with only the members
// MainAPP uses. It draws its first image after the sketch's draw() and, on a press and release
// inside it, calls the sketch's handleButtonEvents(GImageButton, GEvent).
package g4p_controls;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

public class GImageButton {

	private PApplet sketch;
	private float x, y, w, h;
	private PImage[] images;
	private boolean visible = true;
	private boolean enabled = true;
	private boolean pressed = false;

	public GImageButton(PApplet sketch, float x, float y, float w, float h, String[] imageFiles) {
		this.sketch = sketch;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		images = new PImage[imageFiles.length];
		for(int i = 0; i < imageFiles.length; i++) {
			images[i] = sketch.loadImage(imageFiles[i]);
		}
		sketch.registerMethod("draw", this);
		sketch.registerMethod("mouseEvent", this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void draw() {
		if(!visible) return;
		sketch.pushStyle();
		sketch.imageMode(PApplet.CORNER);
		// Always the first image, unlike G4P, which shows the others on hover and press.
		sketch.image(images[0], x, y, w, h);
		sketch.popStyle();
	}

	public void mouseEvent(MouseEvent event) {
		boolean inside = visible && enabled && event.getX() >= x && event.getX() < x + w
				&& event.getY() >= y && event.getY() < y + h;
		if(event.getAction() == MouseEvent.PRESS) {
			pressed = inside;
		}else if(event.getAction() == MouseEvent.RELEASE) {
			boolean clicked = pressed && inside;
			pressed = false;
			if(clicked) {
				try {
					sketch.getClass().getMethod("handleButtonEvents", GImageButton.class, GEvent.class)
						.invoke(sketch, this, GEvent.CLICKED);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
