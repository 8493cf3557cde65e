/*
 * Draws one labelled numeric readout inside a fixed screen rectangle: a large value with its unit
 * symbol set just after it. Callers store the value as a string with setData and call Draw once
 * per frame. getData hands the value on for numeric parsing, yielding "0" while the initial "--"
 * is unchanged.
 */
package future.mohamedIbrahim;

import processing.core.PApplet;

public class DataArea {

	protected PApplet sketch;

	String label;
	final int labelTextSize = 24;
	float x;
	float y;
	float w;
	float h;
	float textWidth;

	private String data = "--";

	private String symbol = "";
	private int textColor = 0xffA40E4C;
	
	DataArea(PApplet sketchB,String labelB,float xpos, float ypos,float widthB,float heightB)
	{
		this.sketch = sketchB;
		this.label = labelB;
		this.x = xpos;
		this.y = ypos;
		this.w = widthB;
		this.h = heightB;

		// textWidth depends on the current text size, so the size is set first and the label is
		// measured at 24.
		sketch.textSize(labelTextSize);
		textWidth = sketch.textWidth(label);
	}

	public String getData() {
		// The initial "--" would not parse as a number, so "0" is returned until real data is
		// stored.
		if(data == "--") return "0";
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void Draw() {
		// Drawing uses coordinates relative to the area; the translation is undone at the end
		// because translations accumulate within a frame.
		sketch.translate(x, y);
		// Draw Text
		sketch.textSize(38);
		sketch.fill(getTextColor());
		sketch.textAlign(PApplet.RIGHT,PApplet.CENTER);
		sketch.text(data, 2*w/3, h/2);
		
		// draw symbol/unit
		sketch.textSize(24);
		sketch.fill(getTextColor());
		sketch.textAlign(PApplet.LEFT,PApplet.BOTTOM);
		// The symbol starts at the same x where the right-aligned value ends, so it sits just
		// after the number.
		sketch.text(" " + symbol, 2*w/3, h/2);

		sketch.translate(-x,-y);

	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setData(int dataInteger) {
		this.data = String.valueOf(dataInteger);		
	}

}
