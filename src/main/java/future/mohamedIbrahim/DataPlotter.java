/*
 * Keeps a wrapping buffer of integer samples, one per pixel column, and redraws it each frame as a
 * sweeping trace below a text label. addData writes at arrayIndex, growing the list until it wraps
 * and overwrites the oldest column. It also advances indicatorPosX, which Draw paints as a gray
 * band marking the sweep. Draw rescales all samples between the current minimum and maximum into
 * the area under the label.
 */
package future.mohamedIbrahim;

import java.util.ArrayList;

import processing.core.PApplet;

/**
 * The DataPlotter class represents a plotter area for a single analog data
 * source. This could be for example ECG, Respiratory rate, Body temperature
 * sensor ...
 * 
 *
 */
public class DataPlotter {

	private PApplet sketch;

	String label;
	float x;
	float y;
	float w;
	float h;
	float height;
	float textHeight;

	int color = 0xff0C5C5F;

	ArrayList<Integer> myData = new ArrayList<Integer>();
	int arrayIndex = 0;
	int indicatorPosX = 2;

	DataPlotter(PApplet sketchB, String labelB, float xpos, float ypos, float widthB, float heightB)
	{
		this.sketch = sketchB;
		this.label = labelB;
		this.x = xpos;
		this.y = ypos;
		this.w = widthB;
		this.height = heightB;
		// The top fifth is the label band, e.g. height 200 gives textHeight 40 and a plot height h
		// of 160.
		textHeight = height/5; 
		h = height - textHeight;
	}

	public ArrayList<Integer> getData() {
		return myData;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void addData(int value)
	{
		// Wrapping at w - 2 caps the list at w - 2 entries, e.g. w = 400 keeps indices 0 to 397.
		if(arrayIndex >= w - 2) arrayIndex = 0;
		// The indicator wraps separately from arrayIndex, back to column 1.
		if(indicatorPosX >= w - 1) indicatorPosX = 1;
		// The list grows during the first sweep, then existing slots are overwritten in place.
		if(myData.size() <= arrayIndex) {
			myData.add(value);
		}
		else {
			myData.set(arrayIndex, value);
		}
		arrayIndex++;
		indicatorPosX++;
	}

	public void addData(ArrayList<Integer> data)
	{
		for(int value : data) {
			this.addData(value);
		}
	}

	public int maxValue(ArrayList<Integer> data)
	{
		// For an empty list the loop never runs and Integer.MIN_VALUE is returned.
		int max = Integer.MIN_VALUE; // 0x80000000; -> -2147483648

		for(int i = 0; i < data.size(); i++)
		{
			if(data.get(i) > max)
				max = data.get(i);
		}
		return max;
	}

	public int minValue(ArrayList<Integer> data)
	{
		// For an empty list the loop never runs and Integer.MAX_VALUE is returned.
		int min = Integer.MAX_VALUE; // 0x7fffffff -> 2147483647

		for(int i = 0; i < data.size(); i++)
		{
			if(data.get(i) < min)
				min = data.get(i);
		}
		return min;
	}

	void Draw()
	{		
		// MOVE TO NEW LOCATION
		sketch.translate(x, y);

		// background color
		sketch.fill(10);
		sketch.stroke(0xff0C5C5F);
		sketch.rect(0, 0,w - 1,height - 1, 2);

		// ===================  TEXT LABEL
		sketch.textSize(24);
		sketch.fill(0xff42D805);
		sketch.textAlign(PApplet.CENTER, PApplet.TOP);
		sketch.text(label,w/2,1);


		// DRAW THE PLOT
		sketch.strokeWeight(1);
		sketch.noFill();

		int minValue = minValue(myData);
		int maxValue = maxValue(myData);
		// Flat data is drawn at this fixed height, e.g. height 200 gives (200 - 20) / 2 + 40 =
		// 130.
		int oldHigh = (int) ((height - height/10)/2 + textHeight);
		int high = (int) ((height - height/10)/2 + textHeight);
		boolean isSimilar = this.isSimilarDataValues(myData); // prevent sketch resource utilization due to unnecessary mapping for the same value
		for(int i = 1; i < myData.size(); i++)
		{
			// Six columns starting at indicatorPosX get a vertical gray line, which marks the
			// current sweep position.
			if((i >= indicatorPosX) && (i <= (indicatorPosX+5)))
			{
				sketch.fill(150);
				sketch.stroke(100,100,100);
				sketch.line(i, textHeight, i, height - height/10);
			}


			if(!isSimilar) {
				// The mapping is inverted: the minimum lands at the bottom (height - height/10)
				// and the maximum at textHeight. Skipping it for identical values also keeps map
				// from getting a zero input range.
				oldHigh = (int) PApplet.map(myData.get(i-1), minValue, maxValue,height - height/10, textHeight);
				high = (int) PApplet.map(myData.get(i), minValue, maxValue,height - height/10, textHeight);
			}
			sketch.stroke(getColor());
			sketch.strokeWeight(1);
			sketch.noFill();
			// The x position is the sample index itself, so each sample occupies one pixel column.
			sketch.line(i, oldHigh, i + 1,high);
		}

		sketch.translate(-x,-y);
	}

	private boolean isSimilarDataValues(ArrayList<Integer> data)
	{
		boolean isSimilar = true;
		// An empty list counts as similar.
		if(!data.isEmpty()) {
			int value = data.get(0);
			for(int i = 1; i < data.size();i++) {
				if(value != data.get(i)) {
					isSimilar = false;
				}			
			}
		}
		return isSimilar;
	}
}
