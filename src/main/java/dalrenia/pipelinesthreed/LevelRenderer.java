/*
 * Drives a level-select screen drawn with OpenGL ES 1.x: textured cubes drift behind a 2D overlay
 * of a level title, three difficulty buttons with progress counters, a lock overlay, arrow
 * buttons, an exit icon and a confirm dialog. onSurfaceChanged derives pixel sizes, builds every
 * texture, then the objects and sounds. Touches go through onTouchEvent to onDown, which only sets
 * state codes (LEVEL_ID, BUTTON_ID, DIALOG_ID, BFADING). onDrawFrame advances those codes frame by
 * frame and draws the result. Unlock state comes from SharedPreferences progress counts. Once a
 * fade-out completes, the next activity is started on the UI thread through the LevelActivity
 * context.
 */
package dalrenia.pipelinesthreed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LevelRenderer implements GLSurfaceView.Renderer {

	/**
	 * Screen size and its halves in pixels, set in onSurfaceChanged and used for layout and the
	 * orthographic projection.
	 */
	private int scr_h, scr_w,hh,hw;//Screen info
	/**
	 * Number of GL texture names generated; every ViewObject.tex is an index into textureIDs below
	 * this bound. Layout: 0-24 cube faces, 30-39 and 42 UI art, 47-49 difficulty labels, 50-64
	 * progress counters, 71-73 dialog; other indices get a 1x1 placeholder.
	 */
	private static final int TEX_COUNT=80;
	/**
	 * Pixel sizes derived from the screen width in onSurfaceChanged; they also size the bitmaps
	 * drawn in loadTextures.
	 */
	private int LOCK_SIZE,NAV_SIZE,TOP_H,TOP_W,LEVEL_W,LEVEL_H,SUB_W,SUB_H,TEXT_W,TEXT_H,T_W,T_H;
	private int CUBE_SIZE,DIALOG_W,DIALOG_H,D_W,D_H,ICO;
	/**
	 * Overwritten by setTemp before a game is started and passed to startMainActivity.
	 */
	private int gridSize=4;//Default starting gridsize
	/**
	 * Difficulty index 0, 1 or 2 chosen by the pressed button; passed to startMainActivity.
	 */
	private int level=0;
	
	public ArrayList<Integer> SoundMap;
	public SoundPool soundPool; 
	public int soundID;
	
	/**
	 * Number of background cubes, and of depth slots tracked in used_cubes.
	 */
	private static final int num_count=8;
	
	/**
	 * onDrawFrame sleeps to stretch short frames to this length, and every animation clock
	 * advances by exactly this step per frame.
	 */
	private static final long FRAME_TIME = 17; //ms/frame
	private static final int MAX_FPS = 56;
	private static final float TWO_PI = (float)(2.0f*Math.PI);
	/**
	 * Animation lengths in milliseconds: level slide (also reused for the fade-in), button pulse,
	 * fade-out and dialog fade.
	 */
	private static final float LEVEL_TIMER= 200.0f;
	private static final float BUTTON_TIMER=200.0f;
	private static final long BFADE_TIMER=100;
	private static final float DIALOG_TIMER=200.0f;
		
	int cameraDistance = 16;
	public int BACKGROUND=Color.BLACK;
	public int BACK_COL = Color.parseColor("#2f2f2f");
	private boolean STARTING=false;
	private boolean START_GAME=false;
	public boolean BFADING=false;
	public boolean BFADING_IN=true;
	private long BFADE_TIME=0;
	RectF box;
	/**
	 * 1 and -1 are the transitional states; only 10 lets the dialog buttons take taps.
	 */
	int DIALOG_ID=0;//0=no dialog >0 fading in <0 fading out 10=open
	private int DIALOG_TIME=0;//<DIALOG_TIMER
	/**
	 * Pulse code of the pressed button: 1 right arrow, 2 left arrow, 3-5 easy/normal/hard, 6 OK, 7
	 * cancel, 8 exit. onDown accepts taps only while this is 0, so one pulse runs at a time.
	 */
	private int BUTTON_ID=0;
	private int BUTTON_TIME=0;
	private boolean READY=true;
	private Random random=new Random();
	
	/**
	 * Replaced with a fresh array in loadTextures.
	 */
	int[] textureIDs = new int[TEX_COUNT];

	/**
	 * Index 0..4 of the field shown on screen 2, persisted as CURRENT_LEVEL.
	 */
	int current_level=0;
	
	float lightIntensity=1.5f;
	private float[] lightAmbient = new float[] {0.5f, 0.5f, 0.5f, 1f};
	private float[] lightDiffuse = new float[] {lightIntensity,lightIntensity,lightIntensity,lightIntensity};
	private float[] lightPosition = new float[] {0.0f, 0.0f, 2.0f, 1f}; // w=0: directional light. set w = 1 for point light at (x,y,z).
	
	
	/**
	 * Full-screen quad whose alpha carries both the fade-in and the fade-out.
	 */
	ViewObject back;//Background fade
	/**
	 * Object pairs suffixed 1 and 2 form two copies of the level page. Screen 2 is the resting
	 * page; screen 1 carries the incoming level during a slide and is parked off-screen
	 * afterwards.
	 */
	ViewObject lock1;
	ViewObject lock2;
	ViewObject toptext;
	private ViewObject exit;//IF ID=0
	ViewObject nav_left;
	ViewObject nav_right;
	ViewObject easy1,easy1_text,normal1,normal1_text,hard1,hard1_text;
	ViewObject easy2,easy2_text,normal2,normal2_text,hard2,hard2_text;
	ViewObject leveltext1;
	ViewObject leveltext2;
	
	//dialog
	private ViewObject dialogback,dialog_ok,dialog_no;
	
	/**
	 * Slot i of used_cubes is true while a cube with depth i exists.
	 */
	ArrayList<CubeS>cubes=new ArrayList<CubeS>();
	boolean[] used_cubes = new boolean[num_count];
	
	BitmapDrawer bitmapDrawer;
	private int LEVEL_ID=0;//0=no move 1=next -1=previous
	private int LEVEL_TIME=0;//<LEVEL_TIMER
	
	private PointF DOWN_POINT;
	boolean SHADING=true;
	
	private boolean SOUND = true;
	public boolean loaded = false;
	Context context;
	Resources r;
	SharedPreferences pref;
	
	/**
	 * Unlock flag per field 0..4, filled in loadTextures before InitObjects and onDown read it.
	 */
	private boolean[] fields;
	
	
	private long startTime;//For dt
	/**
	 * Only stores context, resources and preferences; all GL work waits for the surface callbacks.
	 */
	public LevelRenderer(Context con){
		pref=con.getSharedPreferences("PIPELINES3D", Context.MODE_PRIVATE);
		fields = new boolean[5];
		startTime = System.currentTimeMillis();
		context=con;
		r=context.getResources();
	}
	

	/**
	 * Sets a baseline GL state; onSurfaceChanged overrides shading, blending and lighting setup
	 * afterwards.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		// Set the background color to black ( rgba ).
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        
    	// Flat shading
    	gl.glShadeModel(GL10.GL_FLAT);
    	// Depth buffer setup.
    	gl.glDisable(GL10.GL_DEPTH_TEST);
    	// Enable Texture Mapping
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_LIGHTING);
        
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
	}
	
	/**
	 * Runs again on every size change and rebuilds the drawer, textures, objects and sound pool
	 * each time.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		scr_h=height;
        scr_w=width;
        hh=(int)(scr_h*0.5f);
        hw=(int)(scr_w*0.5f);
        
        
        // Example with scr_w=1080: LOCK_SIZE=486, NAV_SIZE=270, TOP 972x213.
        LOCK_SIZE=(int) (scr_w*0.45f);
        NAV_SIZE=(int) (scr_w*0.25f);
        TOP_W=(int) (scr_w*0.90f);
        TOP_H=(int) (scr_w*0.198f);
        LEVEL_W=(int) (hw*1.5f);
        LEVEL_H=(int) (hw*0.375f);
        SUB_W=hw;
        SUB_H=(int) (hw*0.25f);
        
        DIALOG_W=(int)(scr_w*0.8f);
        DIALOG_H=(int)(scr_h*0.3f);
        D_W=(int) (DIALOG_W*0.45f);
        D_H=(int) (DIALOG_H*0.4f);
        
        TEXT_W=(int) (hw*1.5f);
        // Title and counter bitmaps use a 4:1 aspect; with hw=540, TEXT is 810x202 and T is
        // 540x135.
        TEXT_H=TEXT_W/4;
        T_W=hw;
        T_H=T_W/4;
        
        
        CUBE_SIZE=(int) (scr_w*0.2f);
        ICO=(int) (scr_w*0.15f);
        
		// Must exist before loadTextures, which draws every bitmap through it.
		bitmapDrawer=new BitmapDrawer(context,scr_w);
		
		gl.glClearDepthf(1.0f);
        gl.glDisable(GL10.GL_DEPTH_TEST);//2D
        gl.glDepthFunc(GL10.GL_LEQUAL);

//      Really Nice Perspective Calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);

        // LIGHTING CODE
        gl.glShadeModel( GL10.GL_SMOOTH );
        // Dithering
        gl.glEnable(GL10.GL_DITHER); 
        // Blending
        gl.glEnable(GL10.GL_BLEND); // Turn Blending On
        // Additive blending for the glowing cubes; onDrawFrame switches to normal alpha for the UI
        // and restores this at the end of each frame.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);//glow
        // Enable Texture Mapping
        gl.glEnable(GL10.GL_TEXTURE_2D); 
        
        //RENDER OPTIONS
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, lightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightPosition, 0);
        gl.glEnable(GL10.GL_LIGHT1);
        gl.glEnable(GL10.GL_LIGHT0);
        
        // Order matters: loadTextures fills fields and textureIDs, and InitObjects then reads both
        // (addObject picks cube face textures).
        loadTextures(gl, context);//charge those textures too
        
        InitObjects(); 
        
        InitSound();
       
        System.gc();
		
	}


	/**
	 * Order per frame: pace the frame, draw and recycle the cubes in perspective, advance the
	 * animations, draw the UI in ortho, then dialog and fades, and finally restore the perspective
	 * projection for the next frame's 3D pass.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Time since the previous frame; the sleep pads short frames up to FRAME_TIME.
		long dt = System.currentTimeMillis() - startTime;
		// wait if we have time 
		if ( dt < FRAME_TIME ) {
			try { Thread.sleep(FRAME_TIME - dt); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		// recalculate time elapsed since start
		dt  =  System.currentTimeMillis() - startTime;
		// Moves startTime to about now, so the next frame measures only its own duration.
		startTime += dt;
		
		// Fixed step: animation speed follows the frame count, not wall time. A 200 ms timer takes
		// 12 frames (11*17=187 is below 200; 12*17=204 ends it).
		dt=FRAME_TIME;
		// 0.017 seconds per step, handed to each cube's advance.
		float e=dt*0.001f;//Seconds
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_LIGHTING);
		
		/*-------3d--------<O>-------------*/
		GLU.gluLookAt(gl, 0.0f, 0.0f, cameraDistance,0.0f,0f,0f, 0.0f, 1.0f, 0.0f);	
		/*---------------------------------*/		
		
		
		/* -----------INDEPENDENT OBJECTS---------- */
		int size=cubes.size();
		// Uses the size taken before any removal, so cubes appended during this frame are first
		// drawn on the next one.
		for(int i=0;i<size;i++){
			cubes.get(i).advance(e);
			cubes.get(i).draw(gl);
		}
		/* ------DELETABLE OBJECT CONTROL------- */
		for(int i=size-1;i>=0;i--){
			if(outBox(cubes.get(i))){
				// Frees the depth slot before addObject, so the replacement cube can take that
				// depth again.
				used_cubes[cubes.get(i).depth]=false;
				cubes.remove(i);
				addObject();
			}
		}
		
		/* ********************************************* */
		/* ----------------INGAME OBJECTS--------------- */
		/* ********************************************* */
		
		gl.glLoadIdentity();
		
		
		/* ----------------------ANIMATION 1------------------------ */
		if(LEVEL_ID!=0){
			/* ----------------------LEVEL TEXT CONTROL------------------------ */
			LEVEL_TIME+=dt;
			// Slide still running. LEVEL_TIME is an int divided by a float constant, so d is a
			// fraction, not an integer quotient.
			if(LEVEL_TIME<LEVEL_TIMER){				
				// Ease-out f(t)=t*t*(2-t) maps 0..1 to 0..1 times scr_w; at t=0.5 and scr_w=1080
				// the offset is 0.375*1080=405 px.
				float d=LEVEL_TIME/LEVEL_TIMER;
				//Bouncing
				d=d*d*(2-d)*scr_w;
				// For a forward move both pages slide left.
				if(LEVEL_ID==1){d=d*-1;}
				//SCREEN 2
				leveltext2.translate[0]=d+hw;
				easy2.translate[0]=leveltext2.translate[0];
				easy2_text.translate[0]=leveltext2.translate[0];
				normal2.translate[0]=leveltext2.translate[0];
				normal2_text.translate[0]=leveltext2.translate[0];
				hard2.translate[0]=leveltext2.translate[0];
				hard2_text.translate[0]=leveltext2.translate[0];
				lock2.translate[0]=leveltext2.translate[0];
				//SCREEN 1
				leveltext1.translate[0]=d+((LEVEL_ID==1)?3:-1)*hw;
				easy1.translate[0]=leveltext1.translate[0];
				easy1_text.translate[0]=leveltext1.translate[0];
				normal1.translate[0]=leveltext1.translate[0];
				normal1_text.translate[0]=leveltext1.translate[0];
				hard1.translate[0]=leveltext1.translate[0];
				hard1_text.translate[0]=leveltext1.translate[0];
				lock1.translate[0]=leveltext1.translate[0];
			}else{
				// When the slide ends, screen 2 takes the new level's textures and returns to
				// centre, so it looks like the page that slid in. Title index is 35+level;
				// counters are 50+3*level+k.
				leveltext2.tex=current_level+35;
				easy2_text.tex=current_level*3+50;
				normal2_text.tex=current_level*3+50+1;
				hard2_text.tex=current_level*3+50+2;
				//EVERYTHING AFTER THE ANIMATION
				leveltext2.translate[0]=hw;
				easy2.translate[0]=leveltext2.translate[0];
				easy2_text.translate[0]=leveltext2.translate[0];
				normal2.translate[0]=leveltext2.translate[0];
				normal2_text.translate[0]=leveltext2.translate[0];
				hard2.translate[0]=leveltext2.translate[0];
				hard2_text.translate[0]=leveltext2.translate[0];
				lock2.translate[0]=leveltext2.translate[0];
				// Lock is half-visible over a locked field and invisible over an unlocked one.
				lock2.a=(fields[current_level])?0:0.5f;
				//SCREEN 1
				leveltext1.translate[0]=-1.5f*scr_w;
				easy1.translate[0]=leveltext1.translate[0];
				easy1_text.translate[0]=leveltext1.translate[0];
				normal1.translate[0]=leveltext1.translate[0];
				normal1_text.translate[0]=leveltext1.translate[0];
				hard1.translate[0]=leveltext1.translate[0];
				hard1_text.translate[0]=leveltext1.translate[0];
				lock1.translate[0]=leveltext1.translate[0];
				LEVEL_TIME=0;
				LEVEL_ID=0;
				
			}
		}
		
		/* --------ANIMATION 2--------- */
		if(BUTTON_ID!=0){
			// Pulse scale is base*(1+0.1*sin(2π*t/T)): 1.1 at a quarter, back to 1 at half, 0.9 at
			// three quarters. Example t=50: 1.1*NAV_SIZE.
			BUTTON_TIME+=dt;
			if(BUTTON_TIME<BUTTON_TIMER){
				float scale;
				switch(BUTTON_ID){
					case 1:
						scale=(float) (NAV_SIZE*(1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI)));
						nav_right.hscale(scale, scale);
						break;
					case 2:
						scale=(float) (NAV_SIZE*(1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI)));
						nav_left.hscale(scale, scale);
						break;
					case 3:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						easy2.hscale(scale*SUB_W, scale*SUB_H);
						break;
					case 4:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						normal2.hscale(scale*SUB_W, scale*SUB_H);
						break;
					case 5:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						hard2.hscale(scale*SUB_W, scale*SUB_H);
						break;
					case 6:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						dialog_ok.hscale(scale*D_W, scale*D_H);
						break;
					case 7:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						dialog_no.hscale(scale*D_W, scale*D_H);
						break;
					case 8:
						scale=(float) (1+0.1f*Math.sin((BUTTON_TIME/BUTTON_TIMER)*TWO_PI));
						exit.hscale(scale*ICO, scale*ICO);
						break;
				}
				
			}else{
				// When the pulse ends, the size is reset and the button's action runs, so every
				// action is delayed by BUTTON_TIMER.
				switch(BUTTON_ID){
				case 1:
					nav_right.hscale(NAV_SIZE, NAV_SIZE);
					break;
				case 2:
					nav_left.hscale(NAV_SIZE, NAV_SIZE);
					break;
				// setTemp maps the field to a grid size (field 0 -> 2 up to field 4 -> 6); the
				// dialog then starts fading in.
				case 3:setTemp(current_level);
					level=0;
					easy2.hscale(SUB_W, SUB_H);
					DIALOG_ID=1;
					break;
				case 4:
					setTemp(current_level);
					level=1;
					DIALOG_ID=1;
					normal2.hscale(SUB_W, SUB_H);
					break;
				case 5:
					setTemp(current_level);
					level=2;
					DIALOG_ID=1;
					hard2.hscale(SUB_W, SUB_H);
					break;
				case 6:
					// OK closes the dialog and starts the fade-out with START_GAME set, after
					// storing GAME_TYPE 2.
					DIALOG_ID=-1;
					START_GAME=true;
					BFADING=true;
					setGameType(2);
					dialog_ok.hscale(D_W, D_H);
					break;
				case 7:
					DIALOG_ID=-1;
					START_GAME=false;
					dialog_no.hscale(D_W, D_H);
					break;
				case 8:
					// Exit fades out with START_GAME false, which leads to the intro activity.
					BFADING=true;
					exit.hscale(ICO, ICO);
					break;
				}
				// Back to idle so onDown accepts the next tap.
				BUTTON_ID=0;
				BUTTON_TIME=0;
				
			}
		}
		
		
		

		
		
	
		
		
		// The 2D overlay is drawn unlit.
		gl.glDisable(GL10.GL_LIGHTING);
        /********************* ORTHO *******************************************/
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
        // One unit per pixel with the origin at bottom-left, which matches the y flip done in
        // onTouchEvent.
        gl.glOrthof(0, scr_w, 0, scr_h, 0, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
		/***********************************************************************/
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);//normal
        
        // Later draws land on top: buttons, then the title, locks, arrows and exit; dialog and
        // fade quad come last.
        PureDraw(gl,leveltext1);
        PureDraw(gl,leveltext2);
        
        PureDraw(gl, easy1);PureDraw(gl, easy1_text);
        PureDraw(gl, normal1);PureDraw(gl,normal1_text);
        PureDraw(gl, hard1);PureDraw(gl, hard1_text);
        
        PureDraw(gl, easy2);PureDraw(gl, easy2_text);
        PureDraw(gl, normal2);PureDraw(gl,normal2_text);
        PureDraw(gl, hard2);PureDraw(gl, hard2_text);
        
        PureDraw(gl, toptext); 
        
        PureDraw(gl, lock1);
        PureDraw(gl,lock2);
        
        PureDraw(gl, nav_left);
        
        PureDraw(gl, nav_right);
        PureDraw(gl,exit);
        
        
        
        
        // Only the transitional states 1 and -1 animate. Fade-in uses d*(2-d) and fade-out uses
        // 1-d*d; at d=0.5 both give 0.75.
        if(DIALOG_ID!=0&&DIALOG_ID<10){
        	DIALOG_TIME+=dt;
        	if(DIALOG_TIME<DIALOG_TIMER){
        		float d=DIALOG_TIME/DIALOG_TIMER;
				//Bouncing
				if(DIALOG_ID>0){d=d*(2-d);}else{d=1-d*d;}
				dialogback.a=d;
				dialog_ok.a=d;
				dialog_no.a=d;
        	}else{
        		// Snaps to the final alpha: -1 ends closed (0), 1 ends open (10).
        		float d=(DIALOG_ID>0)?1:0;
				dialogback.a=d;
				dialog_no.a=d;
				dialog_ok.a=d;
	        	DIALOG_TIME=0;
	        	if(DIALOG_ID<0){DIALOG_ID=0;}else{DIALOG_ID=10;}
        	}
        }
        
        // The dialog is drawn while it fades and while it is open.
        if(DIALOG_ID!=0){
        	PureDraw(gl,dialogback);
        	PureDraw(gl,dialog_ok);
        	PureDraw(gl,dialog_no);
        }
        
        // Fade-out: BFADE_TIME and BFADE_TIMER are longs, so the cast makes alpha a fraction (51
        // ms gives 0.51).
        if(BFADING){
        	BFADE_TIME+=dt;
        	if(BFADE_TIME<BFADE_TIMER){
        		back.a=(float)(BFADE_TIME)/BFADE_TIMER;
        	}else{
        		back.a=1;
        		// STARTING makes sure the next activity is launched only once, even though the
        		// opaque quad keeps being drawn afterwards.
        		if(!STARTING){
            		if(START_GAME){newGame();}else{StartIntroActivity();}
            		STARTING=true;
        		}
        	}
        	
        	PureDraw(gl, back);
        }
        
        // Fade-in from black over LEVEL_TIMER. BFADE_TIME is reset at the end because the fade-out
        // shares this counter.
        if(BFADING_IN){
        	BFADE_TIME+=dt;
        	if(BFADE_TIME<LEVEL_TIMER){
        		float fade=1-BFADE_TIME/LEVEL_TIMER;
        		back.a=fade;
        	}else{
        		back.a=0;
        		BFADING_IN=false;
        		BFADE_TIME=0;
        	}
        	
        	PureDraw(gl, back);
        }
        
        
        
        /***********************3D********************************************/
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity(); 
        // Restores the perspective projection (45° field of view, depth 0.1 to 100) that the next
        // frame's cubes, seen from z=16, rely on.
        GLU.gluPerspective(gl, 45.0f, ((float)scr_w)/scr_h, 0.1f, 100f);
        // Select The Modelview Matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);//glow
        
        
		
	}
	/**
	 * Saved with commit, so the value is stored before the game activity is launched.
	 */
	private void setGameType(int gm){
		SharedPreferences.Editor edit=pref.edit();
		edit.putInt("GAME_TYPE", gm);
		edit.commit();
	}
	/**
	 * Builds every overlay object at pixel positions; it needs the sizes from onSurfaceChanged and
	 * the fields and textures from loadTextures.
	 */
	private void InitObjects(){
		// The sound switch is stored under SOUND and defaults to on.
		SOUND=pref.getBoolean("SOUND", true);
		 
		//Background
		back=new ViewObject(-1, -1, false);
        back.scale(scr_w*0.5f, scr_h*0.5f);
        back.Move(scr_w*0.5f,scr_h*0.5f);
        back.tex=32;
        // Starts opaque, so the fade-in reveals the screen.
        back.a=1f;
        
        //LOCKS
        lock1=new ViewObject(LOCK_SIZE,LOCK_SIZE,true);
        lock1.Move(scr_w*0.5f,0.4f*scr_h);
        lock1.tex=30;
        lock1.a=0f;
        
        //LOCK2
        lock2=new ViewObject(LOCK_SIZE,LOCK_SIZE,true);
        lock2.Move(scr_w*0.5f,0.4f*scr_h);
        lock2.tex=30;
        lock2.a=0f;
        
        toptext=new ViewObject(TOP_W,TOP_H,true);
        toptext.tex=31;
        toptext.Move(hw, 0.85f*scr_h);
        
        // Base bounds of ±10 world units; outBox widens them for deeper cubes.
        box=new RectF();
		box.left=-10f;
		box.right=10f;
		box.bottom=-10f;
		box.top=10f;
		
		//Exit button
        exit=new ViewObject(ICO,ICO,true);
        // Bottom-right corner, inset by half the icon size.
        exit.Move(scr_w-ICO/2,ICO/2);
        exit.tex=42;
        
        // dy spaces the difficulty labels, and dys places each counter below its label. With
        // scr_h=1920: easy at 1056, its counter at 928, normal at 736.
        int dy=scr_h/6;
        int dys=scr_h/15;
        /**************FIRST LEVEL ROW*************/
        leveltext1=new ViewObject(LEVEL_W,LEVEL_H,true);
        // Screen 1 starts off the left edge.
        leveltext1.Move(-hw, 0.7f*scr_h);
        leveltext1.tex=35;
        
        easy1=new ViewObject(SUB_W,SUB_H,true);
        easy1.Move(-hw,0.55f*scr_h);
        easy1.tex=47;
        easy1_text=new ViewObject(SUB_W,SUB_H,true);
        easy1_text.Move(-hw, easy1.translate[1]-dys);
        easy1_text.tex=50;
        normal1=new ViewObject(SUB_W,SUB_H,true);
        normal1.Move(-hw,easy1.translate[1]-dy);
        normal1.tex=48;
        normal1_text=new ViewObject(SUB_W,SUB_H,true);
        normal1_text.Move(-hw,  normal1.translate[1]-dys);
        normal1_text.tex=51;
        hard1=new ViewObject(SUB_W,SUB_H,true);
        hard1.Move(-hw, normal1.translate[1]-dy);
        hard1.tex=49;
        hard1_text=new ViewObject(SUB_W,SUB_H,true);
        hard1_text.Move(-hw, hard1.translate[1]-dys);
        hard1_text.tex=52;
        
        
        /**************SECOND LEVEL ROW*************/
        leveltext2=new ViewObject(LEVEL_W,LEVEL_H,true);
        leveltext2.Move(hw, leveltext1.translate[1]);
        leveltext2.tex=35;
        
        nav_left=new ViewObject(NAV_SIZE,NAV_SIZE,true);
        nav_left.Move(0.1f*scr_w,leveltext1.translate[1]);
        nav_left.tex=33;
        nav_right=new ViewObject(NAV_SIZE,NAV_SIZE,true);
        nav_right.Move(0.9f*scr_w,leveltext1.translate[1]);
        nav_right.tex=34;
        
        
        easy2=new ViewObject(SUB_W,SUB_H,true);
        easy2.Move(hw,0.55f*scr_h);
        easy2.tex=47;
        easy2_text=new ViewObject(SUB_W,SUB_H,true);
        easy2_text.Move(hw, easy2.translate[1]-dys);
        easy2_text.tex=50;
        
        normal2=new ViewObject(SUB_W,SUB_H,true);
        normal2.Move(hw,easy2.translate[1]-dy);
        normal2.tex=48;
        normal2_text=new ViewObject(SUB_W,SUB_H,true);
        normal2_text.Move(hw,  normal2.translate[1]-dys);
        normal2_text.tex=51;
        
        hard2=new ViewObject(SUB_W,SUB_H,true);
        hard2.Move(hw, normal2.translate[1]-dy);
        hard2.tex=49;
        hard2_text=new ViewObject(SUB_W,SUB_H,true);
        hard2_text.Move(hw, hard2.translate[1]-dys);
        hard2_text.tex=52;
        
        /**************DIALOG ROW**************/
        dialogback=new ViewObject(DIALOG_W,DIALOG_H,true);
        dialogback.Move(hw, hh);
        dialogback.tex=71;
        
        dialog_ok=new ViewObject(D_W,D_H,true);
        // OK and cancel sit left and right of the dialog centre, offset by half of dialogback's
        // scale, on the same row.
        dialog_ok.Move(hw-0.5f*dialogback.scale[0], hh-0.5f*dialogback.scale[1]);
        dialog_ok.tex=72;
        dialog_no=new ViewObject(D_W,D_H,true);
        dialog_no.Move(hw+0.5f*dialogback.scale[0], dialog_ok.translate[1]);
        dialog_no.tex=73;
        
        
        // Reopens the field that was last viewed.
        current_level=pref.getInt("CURRENT_LEVEL", 0);
        
        leveltext2.tex=current_level+35;
		easy2_text.tex=current_level*3+50;
		normal2_text.tex=current_level*3+50+1;
		hard2_text.tex=current_level*3+50+2;
		//EVERYTHING AFTER THE ANIMATION
		leveltext2.translate[0]=hw;
		easy2.translate[0]=leveltext2.translate[0];
		easy2_text.translate[0]=leveltext2.translate[0];
		normal2.translate[0]=leveltext2.translate[0];
		normal2_text.translate[0]=leveltext2.translate[0];
		hard2.translate[0]=leveltext2.translate[0];
		hard2_text.translate[0]=leveltext2.translate[0];
		lock2.translate[0]=leveltext2.translate[0];
		//SAVE
		lock2.a=(fields[current_level])?0:0.5f;
		
		//Cubes
		cubes.clear();
		// Fresh slot array, then one cube per slot, so depths 0..7 are all used.
		used_cubes=new boolean[num_count];
		for(int i=0;i<num_count;i++){addObject();}
		
	}
	
	/**
	 * Takes the lowest free depth slot, then spawns a cube of random colour on a random edge,
	 * moving inward.
	 */
	private void addObject(){
		int z_=0;
		
		for(int i=0;i<num_count;i++){
			if(!used_cubes[i]){
				z_=i;
				used_cubes[i]=true;
				break;
			}
		}
		// Base distance 0.333*16=5.328 world units, used for both speed and spawn distance.
		float d=0.333f*cameraDistance;
		CubeS t=new CubeS(CUBE_SIZE);
		t.depth=z_;
		int col_id=random.nextInt(5);
		
		// Five colour sets, each occupying five consecutive texture slots in 0..24; the faces use
		// pipes 0, 1 and 2 of the chosen set.
		int col=col_id*5;
		t.faces[0]=textureIDs[col];
		t.faces[1]=textureIDs[col+1];
		t.faces[2]=textureIDs[col];
		t.faces[3]=textureIDs[col+2];
		t.faces[4]=textureIDs[col+2];
		t.faces[5]=textureIDs[col+1];
		
		// Spin of 45 to 90 degrees per second.
		t.rotate_x_speed=(0.5f*random.nextFloat()+0.5f)*90;
		t.xr=random.nextFloat();
		t.yr=random.nextFloat();
		t.yr=random.nextFloat();
		// Per-axis speed between 0.4 and 0.55 of d, about 2.1 to 2.9 units per second.
		float x_speed=d*(0.4f+0.15f*random.nextFloat());
		float y_speed=d*(0.4f+0.15f*random.nextFloat());
		
		// Spawn distance grows with depth: 7.99 at depth 0 and 13.59 at depth 7. Both stay inside
		// the outBox bounds (13 and 31.2), so a new cube is never removed at once.
		d=d*1.5f*(z_+10)/10;
		float x_pos=d*(1-2*random.nextFloat());
		float y_pos=d*(1-2*random.nextFloat());
		
		// Edges: 0 top moving down, 1 bottom moving up, 2 left moving right, 3 right moving left.
		// The other speed component is signed to point toward the centre line.
		int line_id=random.nextInt(4);
		switch(line_id){
			case 0:
				y_pos=d;
				y_speed*=-1;
				x_speed*=(x_pos>0f)?-1:1;
				break;
			case 1:
				y_pos=-d;
				x_speed*=(x_pos>0f)?-1:1;
				break;
			case 2:
				x_pos=-d;
				y_speed*=(y_pos>0f)?-1:1;
				break;
			case 3:
				x_pos=d;
				x_speed*=-1;
				y_speed*=(y_pos>0f)?-1:1;
				break;
		}
		
		t.v_x=x_speed;
		t.v_y=y_speed;
		
		t.x=x_pos;
		t.y=y_pos;
		cubes.add(t);
		
	}
	/*******UI EVENTS******/
	public boolean onTouchEvent(final MotionEvent event) {
		// All input is dropped while a fade-out runs; the method always returns false.
		if(!(READY&&!BFADING))return false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        		// Raw screen y is flipped so taps match the bottom-left origin of the ortho pass.
        		onDown(event.getRawX(),scr_h-event.getRawY());
                break;
        case MotionEvent.ACTION_MOVE:
                break;
        case MotionEvent.ACTION_UP:
        	
        	break;    
        }
        
        
        return false;
	}
	
	
	private void onDown(float x, float y) {
		DOWN_POINT = new PointF(x, y);
		
		
		
			// Runs only while no pulse is active. Exit works only with no dialog, dialog buttons
			// only when it is fully open, and the level page only when no slide and no dialog are
			// active.
			if(BUTTON_ID==0){
				if(DIALOG_ID==0)if(exit.inRect(DOWN_POINT)){
					PlaySound(0,1);
					BUTTON_ID=8;
				}
				
				if(DIALOG_ID==10){
					if(dialog_no.inRect(DOWN_POINT)){
						BUTTON_ID=7;
						PlaySound(0,1);
					}else if(dialog_ok.inRect(DOWN_POINT)){
						BUTTON_ID=6;
						PlaySound(0,1);
					}
				}
				
				if(LEVEL_ID==0&&DIALOG_ID==0){
			 		if	(easy2.inRect(DOWN_POINT)||easy2_text.inRect(DOWN_POINT)){
			 			// A locked field shows a toast instead of pulsing.
			 			if(fields[current_level]){
			 				PlaySound(0,1);
				 			BUTTON_ID=3;
			 			}else{
			 				msg(r.getString(R.string.lockedfield));
			 			}
			 		}else if(normal2.inRect(DOWN_POINT)||normal2_text.inRect(DOWN_POINT)){
			 			if(fields[current_level]){
			 				PlaySound(0,1);
				 			BUTTON_ID=4;
			 			}else{
			 				msg(r.getString(R.string.lockedfield));
			 			}
			 		}else if(hard2.inRect(DOWN_POINT)||hard2_text.inRect(DOWN_POINT)){
			 			if(fields[current_level]){
			 				PlaySound(0,1);
				 			BUTTON_ID=5;
			 			}else{
			 				msg(r.getString(R.string.lockedfield));
			 			}
			 		}else if(nav_right.inRect(DOWN_POINT)){
			 			PlaySound(0,1);
						BUTTON_ID=1;
			 			//***Changing to the left****
						if(current_level<4){
							LEVEL_ID=1;
							current_level++;
							SharedPreferences.Editor edit=pref.edit();
							edit.putInt("CURRENT_LEVEL", current_level);
							edit.commit();
							
							// 30+5 is the title base index 35, the same as in onDrawFrame.
							leveltext1.tex=current_level+30+5;
							easy1_text.tex=current_level*3+50;
							normal1_text.tex=current_level*3+50+1;
							hard1_text.tex=current_level*3+50+2;
							lock1.a=(fields[current_level])?0:0.5f;
							PlaySound(1, 0.9f+0.2f*random.nextFloat());
						}
					
			 		}else if(nav_left.inRect(DOWN_POINT)){
			 			PlaySound(0,1);
						BUTTON_ID=2;
			 			//***Changing to the right****
						if(current_level>0){
							LEVEL_ID=-1;
							current_level--;
							SharedPreferences.Editor edit=pref.edit();
							edit.putInt("CURRENT_LEVEL", current_level);
							edit.commit();
			
			
							leveltext1.tex=current_level+30+5;
							easy1_text.tex=current_level*3+50;
							normal1_text.tex=current_level*3+50+1;
							hard1_text.tex=current_level*3+50+2;
							lock1.a=(fields[current_level])?0:0.5f;
							PlaySound(1, 0.9f+0.2f*random.nextFloat());
						}
					
			 		}
				}
		 	}
		
			
			
	}
	
	
	

	/************GAME TOOLS********/
	
	public void loadTextures(GL10 gl, Context context) {
		// One shared 1x1 placeholder for every index without its own bitmap.
		Bitmap dummy=Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		
		textureIDs=new int[TEX_COUNT];
		gl.glGenTextures(TEX_COUNT, textureIDs, 0);
		
		// Thresholds laid out like the counts from readProgress: three per field (easy, normal,
		// hard).
		int[]unlock=r.getIntArray(R.array.unlocks);
		
		int[]games=readProgress();//correctly ordered
		
		//Saving unlocked fields
		SharedPreferences.Editor edit=pref.edit();
		// Field 0 is always unlocked.
		edit.putBoolean("FIELD"+0, true);//First
		fields[0]=true;
		for(int i=0;i<4;i++){
			// Field i+1 unlocks when all three difficulty counts of field i reach their
			// thresholds; for example field 1 needs games[0..2] >= unlock[0..2].
			fields[i+1]=(games[i*3]>=unlock[i*3]&&games[i*3+1]>=unlock[i*3+1]&&games[i*3+2]>=unlock[i*3+2]);
			edit.putBoolean("FIELD"+String.valueOf(i+1), fields[i+1]);
		}
		edit.commit();
		
		for(int i=0;i<TEX_COUNT;i++){
			boolean dumm=false;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
			
			/********TEXTURE CASES******/
			
			Bitmap bitmap;
			
			switch(i){
			
			case 30:
				bitmap=bitmapDrawer.getLock(LOCK_SIZE);
				break;
			case 31:
				bitmap=bitmapDrawer.drawToptext(TOP_W, TOP_H,r.getString(R.string.levels));
				break;
			case 32:
				bitmap=bitmapDrawer.CreateBlack();
			break;
			case 33:
				bitmap=bitmapDrawer.getNavIco(NAV_SIZE,true);
			break;
			case 34:
				bitmap=bitmapDrawer.getNavIco(NAV_SIZE,false);
			break;
			case 35:
				bitmap=bitmapDrawer.getTextColr(TEXT_W, TEXT_H,r.getString(R.string.two),Color.WHITE);
			break;
			case 36:
				bitmap=bitmapDrawer.getTextColr(TEXT_W, TEXT_H,r.getString(R.string.three),Color.WHITE);
			break;
			case 37:
				bitmap=bitmapDrawer.getTextColr(TEXT_W, TEXT_H,r.getString(R.string.four),Color.WHITE);
			break;
			case 38:
				bitmap=bitmapDrawer.getTextColr(TEXT_W, TEXT_H,r.getString(R.string.five),Color.WHITE);
			break;
			case 39:
				bitmap=bitmapDrawer.getTextColr(TEXT_W, TEXT_H,r.getString(R.string.six),Color.WHITE);
			break;
			
			case 42:
				bitmap=bitmapDrawer.getExitIco(ICO);
			break;
			
			case 47:
				bitmap=bitmapDrawer.getTextColr(SUB_W, SUB_H,r.getString(R.string.easy),Color.WHITE);
			break;
			case 48:
				bitmap=bitmapDrawer.getTextColr(SUB_W, SUB_H,r.getString(R.string.medium),Color.WHITE);
			break;
			case 49:
				bitmap=bitmapDrawer.getTextColr(SUB_W, SUB_H,r.getString(R.string.hard),Color.WHITE);
			break;
	
			case 71:
				bitmap=bitmapDrawer.getDialogBack(DIALOG_W, DIALOG_H,r.getString(R.string.startgame));
				break;
			case 72:
				bitmap=bitmapDrawer.getDialogButton(D_W, D_H,r.getString(R.string.ok));
				break;
			case 73:
				bitmap=bitmapDrawer.getDialogButton(D_W, D_H,r.getString(R.string.cancel));
				break;
			default:
				bitmap=dummy;
				dumm=true;
			
			}
			// Counter label "played / needed", green once reached and orange before that; index
			// i-50 equals field*3+difficulty.
			if((i>=50)&&(i<50+15)){
				bitmap=bitmapDrawer.getTextColr(T_W, T_H, String.valueOf(games[i-50])+" / "+String.valueOf(unlock[i-50]), (games[i-50]>=unlock[i-50])?Color.GREEN:Color.parseColor("#f46d00"));
			}
			
			
			// Cube face textures: i/5 is the colour set and i%5 the pipe, so i=13 gives set 2,
			// pipe 3.
			if(i<25){
				int color_set=i/5;
				int pipe_id=i%5;
				bitmap=bitmapDrawer.getPipe(CUBE_SIZE,pipe_id,color_set,BACK_COL,Color.WHITE);
			}
			
		
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			gl.glGetError();
			
			// The placeholder is shared by many indices, so only the bitmaps made for one index
			// are recycled.
			if(!dumm)bitmap.recycle();//dummy always stays in memory
		}
	}

	/**
	 * Resets the modelview matrix, moves to the object's pixel centre, scales, then draws with the
	 * GL name looked up from the object's texture index.
	 */
	private void PureDraw(GL10 gl,ViewObject in){
		gl.glLoadIdentity();
		gl.glTranslatef(in.translate[0],in.translate[1], 0);
		gl.glScalef(in.scale[0],in.scale[1], 1);
		in.draw(gl,textureIDs[in.tex]);
	}
	/*********SOUND*******/
	public void InitSound(){
		// Positions in this list match PlaySound's id: 0 click, 1 woosh.
		SoundMap=new ArrayList<Integer>();
		
		((LevelActivity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// onSurfaceChanged can run more than once, so the old pool is released before a new one is
		// made.
		if(soundPool!=null)soundPool.release();
		soundPool=new SoundPool(10,AudioManager.STREAM_MUSIC,0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {						
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
				// Set after any one sample finishes loading.
				loaded=true;							
			}							
		});

		SoundMap.add(soundPool.load(context, R.raw.click, 1)); //click =0
		SoundMap.add(soundPool.load(context, R.raw.woosh, 1));		
	}
	
	
	/**play a sound**/
	private void PlaySound(final int id,final float speed){
		// Returns at once when sound is off; before any sample has loaded, nothing plays.
		if(!SOUND)return;
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Plays at the music stream's current level as a fraction of its maximum.
		final float volume = actualVolume / maxVolume;
		if(loaded)((LevelActivity) context).runOnUiThread(new Runnable() {                  

    		@Override
    		public void run() {	
    	   		soundPool.play(SoundMap.get(id), volume, volume, 1, 0,speed); // Play the sound with the correct volume					
    		}					
    	});
		
		
	}
	
	/**
	 * Toasts must be shown from the UI thread, so the call is posted there.
	 */
	public void msg(final String msg_){
	((LevelActivity) context).runOnUiThread(new Runnable() {					
		public void run() {	
			Toast.makeText(context, msg_, Toast.LENGTH_SHORT).show();
	
		}					
	});
	}
	
	/**
	 * Bounds grow with depth: s=1.3 at depth 0 (±13) and 3.12 at depth 7 (±31.2), so deeper cubes
	 * travel farther before they are replaced.
	 */
	private boolean outBox(CubeS obj){
		float s=1.3f*(obj.depth*2+10)/10;
		return ( (obj.x>box.right*s)||(obj.x<box.left*s)||(obj.y>box.top*s)||(obj.y<box.bottom*s));
	}
	
	public void killSound(){
		soundPool.release();
	}
	
	/**
	 * 1.4426951 is 1/ln 2, so the floor is floor(log2 n), and 2<<k gives 2^(k+1); n=100 gives k=6,
	 * result 128.
	 */
	public int nextPOT(int npot){
		return 2 << (int)Math.floor(Math.log(npot) * 1.4426951);
	}
	
	/*******ACTIVITY CONTROLL*********/
	private void StartIntroActivity(){
		((LevelActivity)context).runOnUiThread(new Runnable() { 					
			public void run() {	
				((LevelActivity)context).startIntroActivity();
			}
			
	});}
	
	/**
	 * Copies gridSize and level into finals, so the UI thread uses the values from the moment of
	 * posting.
	 */
	private void newGame(){
		
			final int nx=gridSize;
			final int level_=level;
			((LevelActivity)context).runOnUiThread(new Runnable() { 					
				public void run() {	
					((LevelActivity)context).startMainActivity(nx,level_);
				}
				
		});							
	}
	
	
	/**
	 * Reads 15 counts, three per field, under keys "FIELD" + (field+2) + difficulty; for example
	 * i=4 reads "FIELD31". Missing keys count as 0.
	 */
	private int[] readProgress(){
		final int FIELDS=5;
		int[]res=new int[FIELDS*3];
		for(int i=0;i<res.length;i++){
			res[i]=pref.getInt("FIELD"+String.valueOf((i/3)+2)+String.valueOf(i%3), 0);
		}
		return res;
	}
	
	/**
	 * Maps field index 0..4 to grid size 2..6; any other value leaves gridSize unchanged.
	 */
	private void setTemp(int level){
		switch(level){
			case 0:
				gridSize=2;
				break;
			case 1:
				gridSize=3;
				break;
			case 2:
				gridSize=4;
				break;
			case 3:
				gridSize=5;
				break;
			case 4:
				gridSize=6;
				break;
		}
	}
	

}
