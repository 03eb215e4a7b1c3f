/*
 * A custom Android view that draws an analogue speedometer with a compass inset, an odometer, an
 * average-speed marker and a flashing over-limit warning. The static artwork (tick marks, labels,
 * compass rose, caps) is rendered once into ticksbitmap, then copied into two dial bitmaps: one
 * with grey arc segments and one with segments above the limit in red. On each frame, onDraw blits
 * one of these bitmaps and then draws the moving needles and text on top. setSize must run before
 * anything is drawn, and any change to maxspeed or the light direction makes onDraw rebuild the
 * cached bitmaps.
 */
package com.jaltara.speedwatchercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class speedo extends View {

	/**
	 * brng is the compass bearing in degrees; 0 points the compass needle straight up because
	 * onDraw subtracts 90 before converting to radians.
	 */
	private float speed=0.0f,brng=0.0f;
	/**
	 * Full-scale value of the dial; onDraw compares it with drawnmaxspeed, so changing it causes
	 * the cached bitmaps to be rebuilt on the next frame.
	 */
	public int maxspeed=100;
	public boolean pro=false;
	private int speedlimit=70;
	private boolean flashing=false;
	private boolean metric=false;
	private boolean screenoff;
	public boolean waiting=false;
	/**
	 * size is the smaller of width and height, and every drawing routine scales by unit =
	 * size/100; the 320 defaults only matter until setSize runs.
	 */
	private int width=320,height=320,size=320;
	/**
	 * Counts frames within one 8-frame flash cycle (0..7); see onDraw.
	 */
	private int flashcount;
	
	private SoundPool sound;
	private float vol=0.1f;
	private int warningSoundID;
	
	/**
	 * Running sum and count of the speed seen on each frame; they are reset when the speed limit
	 * changes.
	 */
	public double avg_total=0,avg_count=0;
	
	private limitmanager limitmgr;
	
	/**
	 * Maxspeed that the cached bitmaps were last rendered for; it starts at 0, so the first onDraw
	 * builds them.
	 */
	private int drawnmaxspeed=0;
	
	private float odometer=0.0f;
	
	/**
	 * A single Canvas is reused and retargeted at whichever cached bitmap is being rendered.
	 */
	private Canvas dialscanvas=new Canvas();
	
	private Bitmap dialsbitmap0;
	private Bitmap dialsbitmap1;
	private Bitmap ticksbitmap;
	
	
	// Light direction vector
	private Vector3D light=new Vector3D(-1,-1,1).normalise();
	

	public speedo(Context context, AttributeSet attrs) {
		super(context,attrs);
		waiting=false;
	}

	public void setScreenOff(boolean s) {
		screenoff=s;
	}


	public void setSpeed(float s) {
		speed=s;
		if (speed>0.0f) waiting=false;
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * Bitmaps are the full view size. onDraw returns early while they are null (unless the screen
	 * is off), so this must run before the first visible frame.
	 */
	public void setSize(int w, int h) {

		width=w;
		height=h;
		if (w<h) size=w;
		else size=h;
		
		// Allocate the two dials bitmaps and the ticks bitmap
		dialsbitmap0=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		dialsbitmap1=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		ticksbitmap=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * The ticks bitmap must be drawn first because drawDials copies it as the base layer of
	 * dialsbitmap0, the non-flash variant.
	 */
	private void redrawTicks() {
		dialscanvas.setBitmap(ticksbitmap);
		drawTicks(dialscanvas);
		dialscanvas.setBitmap(dialsbitmap0);
		drawDials(dialscanvas,false);
		drawnmaxspeed=maxspeed;
		
	}

	private void redrawDials() {

		// Rebuilds the shared ticks layer only when the scale has changed; otherwise it just
		// re-renders dialsbitmap1, the variant with red over-limit segments.
		if (drawnmaxspeed!=maxspeed) redrawTicks();

		
		dialscanvas.setBitmap(dialsbitmap1);
		drawDials(dialscanvas,true);

	}

	// OnMeasure to override allows Speedo to be inserted into a layout
	// to fill a specific width and height
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	    // Reports the fields set by setSize rather than honouring the measure specs.
	    setMeasuredDimension(width, height);
	}
	
	// Draw the body of the dials
	private void drawDials(Canvas canvas,boolean flash) {
		
  	  	// Angles follow -225 + s*270/maxspeed degrees, so the scale sweeps 270 degrees; with
  	  	// maxspeed 100, s=0 sits at -225 and s=100 at 45.
  	  	float unit=size/100.0f;
		
  	  	RectF r1=new RectF(width/2-46.5f*unit,height/2-46.5f*unit,width/2+46.5f*unit,height/2+46.5f*unit);
		
		super.onDraw(canvas);
		
		// Draw the ticks on to the dials
		canvas.drawBitmap(ticksbitmap,0,0,null);
		
        // Work out step size for dial indicators
        int step;
        if (maxspeed>150) {
        	step=10;
        }
        else {
        	step=5;
        }
        
        // Draw the dial indicator line
        for (int s=0;s<=maxspeed;s+=step) {
        	if (s<maxspeed) {
        		if (s>=speedlimit && speedlimit>0 && flash) {
        			drawShadedArc(canvas,r1,-225+(s*270.0f/maxspeed)+1,(step*270.0f/maxspeed)-2,unit*5f,255,0,0);
        		}
        		else {
        			drawShadedArc(canvas,r1,-225+(s*270.0f/maxspeed)+1,(step*270.0f/maxspeed)-2,unit*5f,48,48,48);
            	}
        	}
        }
	}

	
	/**
	 * Paints the static dial artwork onto a black background, using drawShadedArc for the bevelled
	 * tick marks and compass markers.
	 */
	private void drawTicks(Canvas canvas) {
		
		Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint tp=new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint cp=new Paint();
		
		float unit=size/100.0f;
		
        super.onDraw(canvas);
        canvas.drawARGB(255,0,0,0);
        float r;

        cp.setStrokeWidth((float)(unit*1.1));
        cp.setStyle(Paint.Style.STROKE);
        // Forty-six concentric rings fade blue from 96 at radius 5 to 0 at radius 50, giving a
        // radial glow behind the main dial.
        for (r=5;r<=50;r+=1) {
        	cp.setARGB(255,0,0,(int)(96-96*r/50));
        	canvas.drawCircle(width/2,height/2,unit*r,cp);
        }

        cp.setStrokeWidth((float)(unit*1.1));
        for (r=2;r<=15;r+=1) {
        	cp.setARGB(255,0,0,(int)(96-96*r/15));
        	canvas.drawCircle(width/2,height/2+unit*30f,unit*r,cp);
        }

        RectF r1=new RectF(width/2-46.5f*unit,height/2-46.5f*unit,width/2+46.5f*unit,height/2+46.5f*unit);
        RectF r2=new RectF(width/2-45.5f*unit,height/2-45.5f*unit,width/2+45.5f*unit,height/2+45.5f*unit);
        
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setARGB(255, 200, 200, 200);
        tp.setTextSize(7*unit);
        // l alternates on each tick starting true, so ticks 0, 2*step, 4*step and so on get labels
        // and longer marks on the inner rect r2.
        boolean l=true;
        
        int step;
        if (maxspeed>150) {
        	step=10;
        }
        else {
        	step=5;
        }
        for (int s=0;s<=maxspeed;s+=step) {
            float a=(float)((-225+s*(270f/maxspeed))*Math.PI/180);
            float ex=FloatMath.cos(a)*unit*49;
            float ey=FloatMath.sin(a)*unit*49;
        	if (l) {
        		// Label every other tick
        		float tx,ty;
        		// Three-digit labels are pulled slightly further toward the centre (0.72 instead
        		// of 0.75 of the 49-unit tick radius) so they fit inside the ring.
        		if (s<100) {
        			tx=(float)(ex*0.75);
        			ty=(float)(ey*0.75);
        		}
        		else {
                    tx=(float)(ex*0.72);
                    ty=(float)(ey*0.72);
        		}
        		canvas.drawText(Integer.toString(s),width/2+tx,height/2+ty+3*unit,tp);
        	}
        	
        	// Work out which dial to put the indicator on
        	if (l) {
            	drawShadedArc(canvas,r2,-225+(s*270.0f/maxspeed)-0.5f,1f,unit*6.7f,192,192,192);
        	}
        	else {
            	drawShadedArc(canvas,r1,-225+(s*270.0f/maxspeed)-0.5f,1f,unit*5f,192,192,192);
        	}
        	if (!l) l=true;
        	else l=false;
        }


        //----- DO COMPASS DIAL
        
    	
        r1.set(width/2-15*unit,height/2+15*unit,width/2+15*unit,height/2+45*unit);
        tp.setTextSize(5*unit);

        for (int n=0;n<360;n+=45) {

        	// draw background markers

            for (float m=0;m<4;m+=1) {
            	// Four dark arcs fill each 45-degree octant; the bright marker below is drawn at
            	// n-92 and is 4 degrees wide, centred on n-90 so that 0 points up like the bearing
            	// needle.
            	drawShadedArc(canvas,r1,n+4+37*m/4,9.45f,unit*3f,48,48,48);
            }

            // draw non background markers
            float a=(float)((n-90)*Math.PI/180);
            float ex=(float)(FloatMath.cos(a)*unit*16.5);
            float ey=(float)(FloatMath.sin(a)*unit*16.5);
        	drawShadedArc(canvas,r1,n-(90+2f),4f,unit*3f,192,192,192);
        	
        	// Letters sit at 0.55 of the 16.5-unit marker radius, about 9 units from the compass
        	// centre.
        	float tx=(float)(ex*0.55);
        	float ty=(float)(ey*0.55);

        	// put N,S,E,W labels
        	if (n==0) {
        		canvas.drawText("N",width/2+tx,height/2+30*unit+ty+2*unit,tp);
        	}
        	else if (n==90) {
        		canvas.drawText("E",width/2+tx,height/2+30*unit+ty+2*unit,tp);
        	}
        	else if (n==180) {
        		canvas.drawText("S",width/2+tx,height/2+30*unit+ty+2*unit,tp);
        	}
        	else if (n==270) {
        		canvas.drawText("W",width/2+tx,height/2+30*unit+ty+2*unit,tp);
        	}
        }
        
    	// bling the cap
        
        r1.set(width/2-6*unit,height/2-6*unit,width/2+6*unit,height/2+6*unit);
        for (int n=0;n<360;n+=10) {
 	       	drawShadedArc(canvas,r1,n,11f,unit*3f,48,48,48);
        }

    	// bling the compass cap
        
        r1.set(width/2-2*unit,height/2+28*unit,width/2+2*unit,height/2+32*unit);
        for (int n=0;n<360;n+=10) {
 	       	drawShadedArc(canvas,r1,n,11f,unit*2f,48,48,48);
        }

        // Get the lighting of a face pointing straight out
        
        Vector3D norm=new Vector3D(0,0,1);
        // A flat face is lit by its dot product with the light vector, cubed when positive so
        // highlights fall off sharply; modifyColour turns that factor into a brightened or
        // darkened channel.
        float dotprod=norm.dot(light);
        
        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);
        

        //--- DRAW CAP
        
        p.setARGB(255,modifyColour(48,dotprod),modifyColour(48,dotprod),modifyColour(48,dotprod));
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width/2,height/2,6*unit,p);

        canvas.drawCircle(width/2,height/2+30*unit,2*unit,p);

        // This hint text is baked into the cached bitmap, so changing pro only takes effect after
        // the bitmaps are redrawn.
        if (pro) {
        	tp.setTextSize(5*unit);
            tp.setTextAlign(Paint.Align.RIGHT);
        	canvas.drawText("Long press to",width/2+50*unit,height/2+42*unit,tp);
        	canvas.drawText("store location",width/2+50*unit,height/2+48*unit,tp);
        }
	}

    @Override
    protected void onDraw(Canvas canvas) {

        float a,b,ex,ey,sx,sy;

        float unit=size/100.0f;

        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint np=new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tp=new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint bp=new Paint(Paint.FILTER_BITMAP_FLAG);
        Paint op=new Paint(Paint.ANTI_ALIAS_FLAG);

        super.onDraw(canvas);
        
        if (!screenoff) {
	        // Without setSize there is nothing to blit.
	        if (dialsbitmap0==null || dialsbitmap1==null) return;
	        
	        if (drawnmaxspeed!=maxspeed) redrawDials();
	        
	        bp.setAlpha(255);
	        
	        // Colour for the indicators
	        p.setARGB(255,255,64,0);
	        p.setStrokeWidth((float)(unit*0.5));
	        
	        // Colour and font for the labels and the odometer digits
			tp.setARGB(255,200,200,200);
			tp.setTextSize(5*unit);
			op.setARGB(255,200,50,50);
			op.setTextSize(7*unit);
			op.setTypeface(Typeface.MONOSPACE);
			op.setTextAlign(Paint.Align.CENTER);
	        
        }
		
		// Check if we need to flash warning of speeding
		if (!flashing && speed>speedlimit && speedlimit>0) {
			flashing=true;
			flashcount=0;
		}

		
    	if (flashing) {
    		// Draw in correct bitmap for flashcount
    		if (!screenoff) {
	    		// Frames 0-3 show the grey dials and frames 4-7 show the red-segment dials, so the
	    		// over-limit part blinks. Flashing and sound continue even while screenoff
	    		// suppresses drawing.
	    		if (flashcount<4) {
	    			canvas.drawBitmap(dialsbitmap0,0,0,null);
	    		}
	    		else {
	    			canvas.drawBitmap(dialsbitmap1,0,0,null);
	    		}
    		}

    		// Switch off flashing at end of cycle
        	if (flashcount==7) {
        		
        		// At the end of each cycle, if still speeding, the sound repeats at a higher
        		// volume: 0.1, 0.15, 0.225, 0.3375, 0.506, 0.759, then capped at 0.99. sound must
        		// be set via setWarningSound before the limit is first exceeded.
        		if (speed>speedlimit && speedlimit>0) {
        			// RESET FLASH ANIMATION
        			flashcount=0;
        			
        			// Raise the warning volume each cycle
        			if (vol<0.99f) {
        				vol=vol*1.5f;
        				if (vol>0.99f) vol=0.99f;
        			}
        			sound.play(warningSoundID,vol,vol,0,0,1.0f);
        			
        		}
        		else {
        			flashing=false;
        		}
        	}
        	else {
        		flashcount++;
        	}
        } //endif
        else {
        	// Draw normal
    		if (!screenoff) {
    			// Steady state shows the red-segment dials and resets the warning volume, so the
    			// next warning starts quietly again.
    			canvas.drawBitmap(dialsbitmap1,0,0,bp);
    			vol=0.1f;
    		}
        }
		
	    // Draw the speed units and the odometer
    	if (!screenoff) {
    		if (metric) {
    			canvas.drawText("km/h",width/2-28*unit,height/2+12*unit,tp);
    		}
    		else {
    			canvas.drawText("mph",width/2-28*unit,height/2+12*unit,tp);
    		}
        	
		    int dist;
    		if (metric) {
    			// dist holds tenths, per the digit comment below. For example, metric odometer
    			// 12345 gives dist 123, which is drawn right to left as 3, 2, 1, 0, 0, 0, 0.
    			dist=(int)(odometer/100);
    		}
    		else {
    			dist=(int)(odometer/160.9334f);
    		}
		    	
		    for (int d=0;d<7;d++) {
		    	
		    	// Digits are 5 units apart, starting 14 units right of centre for the least
		    	// significant one.
		    	canvas.drawText(Integer.toString(dist%10),width/2+(14-d*5)*unit,height/2-15*unit,op);
		    	
		    	dist=dist/10;
		    	
		    	// Only the tenths digit is drawn in red
		    	if (d==0) {
		        	op.setARGB(255,200,200,200);
		    	}
		    }
    	} //endif
    	
	      // Accumulated on every frame, including with the screen off, so the average is per frame
	      // rather than per elapsed time.
	      avg_total+=speed;
	      avg_count+=1;

	      
	    if (!screenoff) {
	      
	      if (avg_count>0) drawAvgSpeed(avg_total/avg_count,unit,canvas);

	      // DRAW THE CLOCK HANDS
	        
	        //----- DRAW Bearing omnidirectional indicator
	        
	        Vector3D norm=new Vector3D(0,0,1);
	        float dotprod=norm.dot(light);
	        
	        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);
	        
	        np.setARGB(255,modifyColour(255,dotprod),modifyColour(64,dotprod),modifyColour(0,dotprod));
	        np.setStrokeWidth((float)(unit*0.5));

	        // The bearing needle is fanned out of five lines from a point 3 units behind the
	        // compass centre, spreading from a+pi-0.2 to a+pi+0.2, to an 11-unit tip.
	        a=(float)((brng-90)*Math.PI/180);
	        ex=FloatMath.cos(a)*unit*11;
	        ey=FloatMath.sin(a)*unit*11;
	        b=(float)(a+Math.PI-0.2);
	        for (int n=0;n<5;n++) {
	            sx=FloatMath.cos(b)*unit*3;
	            sy=FloatMath.sin(b)*unit*3;
	            b+=0.1;
	            canvas.drawLine(width/2+sx,height/2+30*unit+sy,width/2+ex,height/2+30*unit+ey,np);
	        }

	        
	        //----- DRAW Bearing directional indicator
	        
	        // Draw left bearing line
	        
	        p.setStrokeWidth((float)(unit*0.4));

	        // Each edge line gets a normal perpendicular to the needle, tilted out of the screen
	        // by 0.7, so one side catches the light and the other is darkened.
	        norm=new Vector3D(FloatMath.cos((float)(a+Math.PI/2)),FloatMath.sin((float)(a+Math.PI/2)),0.7f).normalise();
	        dotprod=norm.dot(light);
	        
	        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);

	        p.setARGB(255,modifyColour(255,dotprod),modifyColour(64,dotprod),modifyColour(0,dotprod));
	        
	        b=(float)(a+Math.PI-0.22);
	        sx=FloatMath.cos(b)*unit*3;
	        sy=FloatMath.sin(b)*unit*3;
	        canvas.drawLine(width/2+sx,height/2+30*unit+sy,width/2+ex,height/2+30*unit+ey,p);

	        // Draw right bearing line
	        
	        norm=new Vector3D(FloatMath.cos((float)(a-Math.PI/2)),FloatMath.sin((float)(a-Math.PI/2)),0.7f).normalise();
	        dotprod=norm.dot(light);

	        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);
	        
	        p.setARGB(255,modifyColour(255,dotprod),modifyColour(64,dotprod),modifyColour(0,dotprod));
	        
	        b=(float)(a+Math.PI+0.22);
	        sx=FloatMath.cos(b)*unit*3;
	        sy=FloatMath.sin(b)*unit*3;
	        canvas.drawLine(width/2+sx,height/2+30*unit+sy,width/2+ex,height/2+30*unit+ey,p);

	        
	        //----- Draw Speed indicator
	        
	        np.setStrokeWidth((float)(unit*1.0));
	        // The speed needle uses the same -225..45 degree mapping as the dial; it is 40 units
	        // long, with seven lines fanned 0.05 rad apart from a 7-unit tail.
	        a=(float)((-225+speed*(270.0f/maxspeed))*Math.PI/180);
	        ex=FloatMath.cos(a)*unit*40;
	        ey=FloatMath.sin(a)*unit*40;
	        b=(float)(a+Math.PI-0.15);
	        for (int n=0;n<7;n++) {
	            sx=FloatMath.cos(b)*unit*7;
	            sy=FloatMath.sin(b)*unit*7;
	            b+=0.05;
	            canvas.drawLine(width/2+sx,height/2+sy,width/2+ex,height/2+ey,np);
	        }

	        
	        //----- DRAW Speed directional indicator
	        
	        // Draw left edge line
	        
	        p.setStrokeWidth((float)(unit*0.5));

	        norm=new Vector3D(FloatMath.cos((float)(a+Math.PI/2)),FloatMath.sin((float)(a+Math.PI/2)),0.7f).normalise();
	        dotprod=norm.dot(light);
	   	        
	        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);

	        p.setARGB(255,modifyColour(255,dotprod),modifyColour(64,dotprod),modifyColour(0,dotprod));
	        
	        b=(float)(a+Math.PI-0.2);
	        sx=FloatMath.cos(b)*unit*7;
	        sy=FloatMath.sin(b)*unit*7;
	        // Edge tips are offset by 0.008 rad either side of the needle axis so the two outline
	        // lines converge just beside the point.
	        ex=FloatMath.cos(a+0.008f)*unit*40;
	        ey=FloatMath.sin(a+0.008f)*unit*40;
	        canvas.drawLine(width/2+sx,height/2+sy,width/2+ex,height/2+ey,p);

	        // Draw right edge line
	        
	        norm=new Vector3D(FloatMath.cos((float)(a-Math.PI/2)),FloatMath.sin((float)(a-Math.PI/2)),0.7f).normalise();
	        dotprod=norm.dot(light);
	        
	        if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);

	        p.setARGB(255,modifyColour(255,dotprod),modifyColour(64,dotprod),modifyColour(0,dotprod));
	         
	        b=(float)(a+Math.PI+0.2);
	        sx=FloatMath.cos(b)*unit*7;
	        sy=FloatMath.sin(b)*unit*7;
	        ex=FloatMath.cos(a-0.008f)*unit*40;
	        ey=FloatMath.sin(a-0.008f)*unit*40;
	        canvas.drawLine(width/2+sx,height/2+sy,width/2+ex,height/2+ey,p);

	        
	        if (pro) {
	        	// Show number of nearby speed limits
	            tp.setTextAlign(Paint.Align.LEFT);
	            // limitmgr must be set via setLimitMgr before drawing while pro is true.
	            canvas.drawText(limitmgr.getLocalLimits()+" speed limits",width/2-50*unit,height/2+42*unit,tp);
	            if (metric) {
	            	canvas.drawText("within 8 km",width/2-50*unit,height/2+48*unit,tp);
	            }
	            else {
			canvas.drawText("within 5 miles",width/2-50*unit,height/2+48*unit,tp);
	            }
	        }

		if (waiting) {
			// A half-transparent black wash dims everything drawn so far behind the waiting
			// message.
			canvas.drawARGB(128,0,0,0);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(12*unit);
            canvas.drawText("Waiting for GPS",width/2,height/2+10*unit,tp);
		}
	    } //endif
    }


	/**
	 * Draws a green diamond on the outer rim at the average speed's angle, with points at radii 50
	 * and 44 and side points at radius 47, plus or minus 0.05 rad.
	 */
	private void drawAvgSpeed(double avg, float unit, Canvas canvas) {
			
				float x1,y1,x2,y2,x3,y3,x4,y4;
	
				Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
	
				p.setARGB(192,0,255,0);
				p.setStrokeCap(Paint.Cap.ROUND);
				p.setStrokeWidth(4f*unit);
	
				float a=(float)((-225+270.0*avg/maxspeed)*Math.PI/180);
				x1=width/2+FloatMath.cos(a)*unit*50;
				y1=height/2+FloatMath.sin(a)*unit*50;
				x2=width/2+FloatMath.cos(0.05f+a)*unit*47;
				y2=height/2+FloatMath.sin(0.05f+a)*unit*47;
				x3=width/2+FloatMath.cos(a)*unit*44;
				y3=height/2+FloatMath.sin(a)*unit*44;
				x4=width/2+FloatMath.cos(a-0.05f)*unit*47;
				y4=height/2+FloatMath.sin(a-0.05f)*unit*47;
	
				Path path=new Path();
	
				path.moveTo(x1,y1);
				path.lineTo(x2,y2);
				path.lineTo(x3,y3);
				path.lineTo(x4,y4);
				path.lineTo(x1,y1);
				
				path.close();
				canvas.drawPath(path,p);
	}

	public void setBrng(float avg_brng) {
		brng=avg_brng;
	}
	public float getBearing() {
		return brng;
	}

	/**
	 * Clearing the average makes the marker reflect only speeds seen since the new limit, and
	 * redrawDials recolours which segments turn red.
	 */
	public void setSpeedLimit(int lim) {
		speedlimit=lim;
		avg_total=0;
		avg_count=0;
		redrawDials();
	}

	public void setMetric(boolean m) {
		metric=m;
		redrawDials();
	}
	
	public int getSpeedLimit() {
		return speedlimit;
	}

	public void setWarningSound(SoundPool sp, int ws) {
		sound=sp;
		warningSoundID=ws;
	}
	
	public void setLimitMgr(limitmanager l) {
		limitmgr=l;
	}

	/**
	 * Imitates a rounded ridge by drawing ten concentric arcs, each width/5 thick and offset by
	 * width/10, from 5 steps outside to 4 steps inside rect. Each arc is coloured by a normal
	 * tilted n*18 degrees out of the plane at the arc's midpoint angle.
	 */
	private void drawShadedArc(Canvas c,RectF rect,float start,float sweep,float width,int r,int g,int b) {
		
		Paint sp=new Paint(Paint.ANTI_ALIAS_FLAG);
		sp.setStyle(Paint.Style.STROKE);
		
		float step=width/10;
		
		RectF sr=new RectF();
		
		Vector3D norm=new Vector3D();
		
		float dotprod,na;
		
		float ra=start+sweep/2;
		
		sp.setStrokeWidth(width/5);
		for (int n=0;n<10;n++) {
			na=(float)(n*18*Math.PI/180);
			norm.set(FloatMath.cos((float)(ra*Math.PI/180))*FloatMath.cos(na),FloatMath.sin((float)(ra*Math.PI/180))*FloatMath.cos(na),FloatMath.sin(na));
			dotprod=norm.dot(light);
			if (dotprod>0) dotprod=(float)Math.pow(dotprod,3);
			sp.setARGB(255,modifyColour(r,dotprod),modifyColour(g,dotprod),modifyColour(b,dotprod));
        	sr.set(rect.left+(n-5)*step,rect.top+(n-5)*step,rect.right-(n-5)*step,rect.bottom-(n-5)*step);
        	c.drawArc(sr,start,sweep,false,sp);
		}
    }

	/**
	 * Positive a blends toward white and negative a scales toward black. For c=48: a=0.5 gives
	 * 151, and a=-0.5 gives 24.
	 */
	private int modifyColour(int c,float a) {
		if (a>0) {
			return ((int)(c+(255-c)*a));
		}
		else {
			return ((int)(c*(1.0f+a)));
		}
	}

	public void start() {
		waiting=false;
	}
	public void resetOdo() {
		odometer=0;
	}
	
	public float getOdo() {
		return odometer;
	}
	public void setOdo(float s) {
		odometer=s;
	}

	public void setLightSource(MotionEvent event) {
		
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			// Touch coordinates are mapped to roughly -1..1 across the square of side size.
			// Zeroing drawnmaxspeed forces onDraw to re-render the cached, lit bitmaps on the next
			// frame.
			float x=2*event.getX()/size-1;
			float y=2*event.getY()/size-1;
			light.set(x,y,0.5f).normalise();
			drawnmaxspeed=0;
			Toast.makeText(getContext(),"Changing light source!",Toast.LENGTH_SHORT).show();
		}
	}
}
