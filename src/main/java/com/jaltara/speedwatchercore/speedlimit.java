/*
 * Draws a speed-limit sign on a black background, either as a round red-ringed sign (style 1) or
 * as a rectangular sign (style 2). Its size is set with setSize, which the constructor calls with
 * 80x80, and onMeasure reports that size whatever the parent offers. All geometry is given in
 * units of one hundredth of the shorter side. Highlighting switches the sign between fully opaque
 * and dim, and screen-off mode leaves only the black fill.
 */
package com.jaltara.speedwatchercore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class speedlimit extends View {
	private int height;
	private int width;
	/**
	 * Set to one hundredth of the shorter side; for example, setSize(80,80) gives 0.8, so the red
	 * ring's radius of 40 units is 32 pixels.
	 */
	private float unit;
	/**
	 * Only 1 and 2 have drawing cases; any other value leaves just the black background.
	 */
	private int sign_type = 1;
	private float midx;
	private float midy;
	private boolean screenoff;
	
	/**
	 * A value of zero or less is drawn as "no limit" text in place of a number.
	 */
	int speedlimit;
	boolean highlighted;
	
	public speedlimit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSize(80,80);
	}
	
	public void setLimit( int lim )	{
		
		speedlimit = lim;
	}
	
	public int getLimit(  ) {
		return speedlimit;
	}
	
	public void setSize( int w, int h ) {
	
		width=w;
		height=h;
		
		// The division is done in integers before the result is stored as a float, so a width of
		// 81 gives a midx of 40.0.
		midx=w/2;
		midy=h/2;
		
		if (w > h)
			unit=h/100.0f;
		else
			unit=w/100.0f;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		// The measure specs are ignored, so the view is always exactly the size last given to
		// setSize.
		setMeasuredDimension( width, height );
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
    	
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
   		// The whole canvas is cleared to black first, so screen-off mode and unknown styles still
   		// paint over the previous frame.
   		canvas.drawRGB(0, 0, 0);
    	   	
    	if (!screenoff){
    		switch (sign_type){
    		case 1:
    	    	// draw grey circle
    			if (highlighted) p.setARGB(255,192,192,192);
    			else p.setARGB(96,192,192,192);
    			p.setStyle(Style.FILL);
    			// The ring's 10-unit stroke is centred on radius 40 and so covers 35 to 45 units;
    			// the fill's radius of 35.5 reaches just under the ring, leaving no gap.
    			canvas.drawCircle(midx, midy, (float) (35.5 * unit), p);
    	
    			// draw red circle
    			if (highlighted) p.setARGB(255,255,0,0);
    			else p.setARGB(96,255,0,0);
    			p.setStrokeWidth( 10 * unit );
    			p.setStyle(Style.STROKE);
    			canvas.drawCircle(midx, midy, 40 * unit, p);

    			// print speed
    			p.setARGB(255,0,0,0);
    			p.setStyle(Style.FILL);
    			p.setStrokeWidth(1);
    			p.setTextAlign(Paint.Align.CENTER);
    			if (speedlimit > 0) {
    				p.setTextSize(35 * unit);
    				// Moving the baseline 13 units below the centre brings the 35-unit digits
    				// roughly into the middle of the circle.
    				canvas.drawText(Integer.toString(speedlimit),midx,midy+13*unit,p);
    			}else{
    				p.setTextSize(20 * unit);
    				canvas.drawText("no", midx, midy-5*unit, p);
    				canvas.drawText("limit", midx, midy+15*unit, p);		
    			}
    			break;
    		
    		case 2:
       	
	    	// draw rectangle
	    	if (highlighted) p.setARGB(255,192,192,192);
	    	else p.setARGB(96,192,192,192);
	    	p.setStyle(Style.FILL);
	    	// The vertical edges are measured from the top, not from midy, so on a view taller
	    	// than it is wide the sign sits at the top.
	    	RectF r = new RectF(midx-40*unit, 5*unit, midx+40*unit, 95*unit);
	    	canvas.drawRoundRect(r, 7 * unit, 7 * unit, p);
	    	p.setStyle(Style.STROKE);
	    	p.setStrokeWidth(2 * unit);
	    	p.setARGB(255,0,0,0);
	    	// The black inner border is inset by 3 units on every side of the grey plate.
	    	r.set(midx-37*unit, 8*unit, midx+37*unit, 92*unit);
	    	canvas.drawRoundRect(r, 5 * unit, 5 * unit, p);
	    	
	    	// draw text
	    	p.setTextAlign(Paint.Align.CENTER);
	    	p.setStrokeWidth(1);
			p.setStyle(Style.FILL);
    		if (speedlimit > 0) {
    			p.setTextSize(18 * unit);
    			canvas.drawText("SPEED", midx, 30*unit, p);
    			canvas.drawText("LIMIT", midx, 47*unit, p);
    			p.setTextSize(35 * unit);
    			canvas.drawText(Integer.toString(speedlimit),midx, 80*unit, p);
    		}else{
    			p.setTextSize(20 * unit);
    			canvas.drawText("NO", midx, 35*unit, p);
    			canvas.drawText("SPEED", midx, 57*unit, p);
    			canvas.drawText("LIMIT", midx, 79*unit, p);		
    		}
    		break;
    		
    		}
    	}
    }
	
	/**
	 * This setter does not call invalidate, nor do setLimit and setStyle, so their changes appear
	 * on the next redraw.
	 */
	public void SetHighlight( boolean b ) {
		highlighted=b;
	}
	
	public void setStyle( int limitstyle ) {
		sign_type=limitstyle;
	}
	
	public void setScreenOff( boolean b ){
		screenoff=b;
		// invalidate schedules a redraw right away, so the sign blanks or comes back without any
		// other trigger.
		invalidate();
	}
	
}
