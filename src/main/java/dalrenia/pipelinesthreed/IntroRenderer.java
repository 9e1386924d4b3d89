/*
 * Draws an animated start menu with OpenGL ES 1.x. Ten textured cubes drift through a perspective
 * view, and a 2D overlay drawn in screen pixels holds the menu buttons, icons, a confirmation
 * dialog and a black fade layer. onSurfaceChanged derives every size from the screen width, builds
 * the textures, lays out the ViewObjects and sets up sound; onDrawFrame then advances all
 * animations by a fixed step per frame. Touches mostly set state such as PRESS_ID, BUTTON_ID and
 * DIALOG_ID, and the frame loop plays the press pulse and acts once it ends: it opens a dialog,
 * toggles sound or fades to black. When the fade-out completes, the mode flags decide which
 * IntroActivity method is called, each posted to the UI thread.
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

public class IntroRenderer implements GLSurfaceView.Renderer{
	/**
	 * Target frame length in milliseconds; each frame also advances the animations by exactly this
	 * much, whatever it really took.
	 */
	private static final long 	FRAME_TIME = 16;
	private static final int MAX_FPS = 60;
	
	private static final float 	TWO_PI = (float)Math.PI*2.0f;
	/**
	 * Timers below are in milliseconds of animation time, counted in FRAME_TIME steps: one dialog
	 * fade, one button's slide-in, the fade-out (the fade-in takes twice BFADE_TIMER), and the
	 * pulse after an icon or menu tap.
	 */
	private static final float 	DIALOG_TIMER = 200;
	
	private static final float  INTRO_TIMER = 100;
	private static final long	BFADE_TIMER = 100;
	private static final float  BUTTON_TIMER = 200;
	private static final long	PRESS_TIMER = 200;
	
	/**
	 * Size of textureIDs; ViewObject.tex values and the cube colour sets index into it.
	 */
	private static final int TEX_COUNT = 70;
	private static final int cameraDistance = 16;
	/**
	 * Number of background cubes, and also the number of depth slots in used_cubes.
	 */
	private static final int num_count = 10;
	private static int BUTTON_COUNT = 6;
	
	/**
	 * Mode picked by the last menu press; the fade-out reads these flags to decide which screen to
	 * open.
	 */
	private boolean FREEPLAY = false;
	private boolean UNLOCKING = false;
	private boolean CONTINUING = false;
	private boolean TIMETRIAL = false;
	
	private boolean HAS_SAVEGAME = false;
	/**
	 * STARTING makes the launch at the end of the fade-out happen only once, although the black
	 * layer keeps being drawn on later frames.
	 */
	private boolean STARTING = false;
	private boolean BFADING = false;
	private boolean BFADING_IN = true;
	private long BFADE_TIME = 0;
	private int INTRO_TIME = 0;
	/**
	 * INTRO_ID is the menu button currently sliding in (1 to 6), or 0 once all are in place.
	 */
	private int INTRO_ID = 0;
	private float[] BUTTON_HEIGHT = new float[BUTTON_COUNT];
	/**
	 * BUTTON_ID: 1 sound, 2 exit, 3 dialog OK, 4 dialog No, 100 rater; 0 when no icon pulse is
	 * running.
	 */
	private int BUTTON_ID = 0;
	private int BUTTON_TIME = 0;
	/**
	 * DIALOG_ID: 0 hidden, 1 fading in, 10 fully shown, -1 fading out.
	 */
	public int DIALOG_ID = 0;
	private int DIALOG_TIME = 0;
	private boolean PRESSED = false;
	/**
	 * PRESS_ID 1 to 6 names the menu buttons from top to bottom. It stays set after choices 1 to
	 * 4, which locks the menu because onDown only tests menu buttons while it is 0.
	 */
	private int PRESS_ID = 0;
	private long PRESS_TIME = 0;
	
	private boolean	READY = true;
	
	public int BACKGROUND = 0xff000000;
	public int BACK_COL = Color.parseColor("#2f2f2f");
	private int scr_w;
	private int scr_h;
	
	private Random ran = new Random();
	
	
	int[] textureIDs = new int[TEX_COUNT];
	
	
	private long startTime;
	
	float[] cam = new float[3];
	boolean SHADING = true; 
	
	private float[] lightAmbient = new float[]{0.5f, 0.5f, 0.5f, 1.0f };
	private float[] lightDiffuse = new float[]{1.0f, 1.0f, 1.0f, 1.0f };
	private float[] lightPosition = new float[]{0.0f, 0.0f, 2.0f, 1.0f };
	
	

	ArrayList<CubeS> cubes = new ArrayList<CubeS>();
	
	/**
	 * used_cubes[i] is true while a cube holds depth slot i; addObject takes the lowest free slot
	 * and the cull loop in onDrawFrame frees it.
	 */
	boolean[] used_cubes = new boolean[num_count];
	
	
	private boolean SOUND = true;
	
	Context  context;
	
	
	/**
	 * Base culling rectangle of ±10 world units, scaled per depth in outBox.
	 */
	RectF box;
	
	public ArrayList<Integer> SoundMap;
	public SoundPool soundPool;
	/**
	 * Set by the load listener; PlaySound stays silent until then.
	 */
	public boolean loaded = false;
	
	private int TOP_W;
	private int TOP_H;
	
	private int BUTTON_W;
	private int BUTTON_H;
	
	private int DIALOG_W;
	private int DIALOG_H;
	
	private int DBUTTON_W;
	private int DBUTTON_H;
	
	private int ICO;
	
	private int hw;
	private int hh;
	
	private int CUBE_SIZE;
	
	BitmapDrawer bitmapDrawer;
	
	Resources resources;
	
	/**
	 * Only stores the context, resources and preferences; sizes, textures and objects wait for
	 * onSurfaceChanged because they depend on the screen size.
	 */
	public IntroRenderer(Context con){
		pref =   con.getSharedPreferences("PIPELINES3D", 0);
		startTime = System.currentTimeMillis();
		context = con;
		resources = context.getResources();
	}
	
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Sleep off the rest of the 16 ms budget, then move startTime to now so the next frame
		// measures from here. Animation time is then forced to FRAME_TIME, so a slow frame still
		// advances everything by only 16 ms.
		long dt = System.currentTimeMillis() - startTime;
		if (dt<FRAME_TIME){
				try {
					Thread.sleep( FRAME_TIME - dt );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		dt = System.currentTimeMillis() - startTime;
		startTime += dt;
		dt = FRAME_TIME;
		// e is the step in seconds (0.016) handed to the cubes; dt stays in milliseconds for the
		// menu timers.
		float e =  dt*0.001f;
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT  );
		gl.glEnable(GL10.GL_LIGHTING);
		// gluLookAt multiplies the current modelview, which the end of the previous frame (or
		// onSurfaceChanged) left as identity; the camera sits 16 units out on +z looking at the
		// origin.
		GLU.gluLookAt(gl,  
				 0.0f, 0.0f, cameraDistance,			// where camera is
				 0.0f, 0.0f, 0.0f,				//  at camera center
				 0.0f, 1.0f, 0.0f);
		int size = cubes.size();
		int i;
		for (int j=0; j<size; j++){
			cubes.get(j).advance(e);
			cubes.get(j).draw(gl);
		}
		// Walk backwards so removing index i does not shift cubes not yet checked. The slot is
		// freed before addObject so the replacement can reuse that depth, keeping the count at
		// num_count.
		for (i=size-1; i>=0; --i){
			if (outBox(cubes.get(i))) {
				used_cubes[cubes.get(i).depth] = false;
				cubes.remove(i);
				addObject();
			}	
		}
		gl.glLoadIdentity();
		
		if (BUTTON_ID!=0){
			BUTTON_TIME+=dt;
			
			// Pulse: scale = 1 - 0.1·sin(2π·t/200), so 0.9 at t=50, 1.1 at t=150 and 1 again at
			// t=200. Icons multiply it by ICO, dialog buttons by their own width and height;
			// dividing by the float timer keeps the int time fractional.
			if (BUTTON_TIME<BUTTON_TIMER){
				switch(BUTTON_ID){
				case 1: {
					float scale = (float) (ICO*(1.0-0.1f*Math.sin(BUTTON_TIME/BUTTON_TIMER*TWO_PI)));
					sound.hscale(scale,scale);
					break;
				}
				case 2: {
					float scale = (float) (ICO*(1.0-0.1f*Math.sin(BUTTON_TIME/BUTTON_TIMER*TWO_PI)));
					exit.hscale(scale,scale);
					break;
				}
				case 3: {
					float scale = (float) (1.0-0.1f*Math.sin(BUTTON_TIME/BUTTON_TIMER*TWO_PI));
					dialog_ok.hscale(DBUTTON_W*scale,DBUTTON_H*scale);
					break;
				}
				case 4: {
					float scale = (float) (1.0-0.1f*Math.sin(BUTTON_TIME/BUTTON_TIMER*TWO_PI));
					dialog_no.hscale(DBUTTON_W*scale,DBUTTON_H*scale);
					break;
				}
				
				case 100: {
					float scale = (float) (1.0-0.1f*Math.sin(BUTTON_TIME/BUTTON_TIMER*TWO_PI));
					rater.hscale(ICO*scale,ICO*scale);
					break;
				}
				}
			} else {
				
				// Pulse over: restore the exact size, act on the tapped button, then clear
				// BUTTON_ID so the next tap is accepted.
				switch(BUTTON_ID){
				case 1: {
					sound.hscale(ICO,ICO);
					SOUND = !SOUND;
					setSound(SOUND);
					break;
				}
				case 2:{
					exit.hscale(ICO,ICO);
					DIALOG_ID = 1;
					break;
				}
				case 3: {
					dialog_ok.hscale(DBUTTON_W,DBUTTON_H);
					DIALOG_ID = -1;
					PRESSED = false;
					PRESS_ID = 0;
					// Texture 47 is the overwrite dialog, where OK first erases the save and greys
					// Continue. The exit dialog goes straight to the fade, which ends in QuitApp
					// when no mode flag is set.
					if (dialog.tex==47){
						disableSave();
						disableContinue();
						BFADING = true;
					} else{
						BFADING = true;
					}
					break;
				}
				case 4: {
					dialog_no.hscale(DBUTTON_W,DBUTTON_H);
					DIALOG_ID = -1;
					PRESSED = false;
					PRESS_ID = 0;
					// Declining the overwrite clears the mode flags so no later fade starts that
					// mode; PRESS_ID is already back to 0, so the menu takes taps again.
					if (dialog.tex==47){
						TIMETRIAL = false;
						UNLOCKING = false;
						FREEPLAY = false;
					}
					break;
				}
				case 100: {
					rater.hscale(ICO,ICO);
					OpenRater();
					
					break;
				}
				}
				
				BUTTON_ID = 0;
				BUTTON_TIME = 0;
			}
		}
		
		// Scale for the pressed menu button; 1 leaves it at its normal size.
		float fac = 1;
		if (PRESSED){
			PRESS_TIME+=dt;
			if (PRESS_TIME<PRESS_TIMER){
				fac = (float) (1.0-0.1f*Math.sin(PRESS_TIME/(float)PRESS_TIMER*TWO_PI));
			} else {
				fac = 1;
				// Continue fades out at once. Choices 2 to 4 set a mode flag and, when a save
				// exists, first show the overwrite dialog. Choices 5 and 6 open other screens and
				// clear PRESS_ID so the menu stays usable.
				switch (PRESS_ID){
				case 1: {
					BFADING = true;
					
					break;
				}
				case 2: {
					FREEPLAY = true;
					if (HAS_SAVEGAME){
						dialog.tex = 47;
						DIALOG_ID = 1;
					} else{
						BFADING = true;
					}
					break;
				}
				case 3: {
					UNLOCKING = true;
					if (HAS_SAVEGAME){
						dialog.tex = 47;
						DIALOG_ID = 1;
					} else{
						BFADING = true;
					}
					break;
				}
				case 4: {
					TIMETRIAL = true;
					if (HAS_SAVEGAME){
						dialog.tex = 47;
						DIALOG_ID = 1;
					} else{
						BFADING = true;
					}
					break;
				}
				case 5: {
					ShowLeaderboard();
					PRESS_ID = 0;
					break;
				}
				case 6: {
					OpenSwarm();
					PRESS_ID = 0;
					break;
				}
				}
				PRESSED = false;
				PRESS_TIME = 0;
			}
		}
		
		if (INTRO_ID!=0){
			INTRO_TIME+=dt;
			if (INTRO_TIME<INTRO_TIMER){
				// Ease-out slide: fac = (1 - t/100)², so a button starts a full scr_h below its
				// resting y, and at t=50 it is still 0.25·scr_h short.
				fac = 1 - (INTRO_TIME / INTRO_TIMER);
				fac *= fac;
				switch (INTRO_ID){
				case 1: {
					continue_.translate[1] = BUTTON_HEIGHT[0] - scr_h*fac;
					break;
				}
				case 2: {
					freeplay.translate[1] = BUTTON_HEIGHT[1] - scr_h*fac;
					break;
				}
				case 3: {
					unlock.translate[1] = BUTTON_HEIGHT[2] - scr_h*fac;
					break;
				}
				case 4: {
					timetrial.translate[1] = BUTTON_HEIGHT[3] - scr_h*fac;
					break;
				}
				case 5: {
					leaderboard.translate[1] = BUTTON_HEIGHT[4] - scr_h*fac;
					break;
				}
				case 6: {
					swarm.translate[1] = BUTTON_HEIGHT[5] - scr_h*fac;
					break;
				}
				}
			} else {
				// Snap the finished button to its resting height and start the next one; after the
				// sixth, INTRO_ID goes back to 0.
				switch (INTRO_ID){
				case 1: {
					INTRO_TIME = 0;
					INTRO_ID++;
					continue_.translate[1] = BUTTON_HEIGHT[0];
					break;
				}
				case 2: {
					INTRO_TIME = 0;
					INTRO_ID++;
					freeplay.translate[1] = BUTTON_HEIGHT[1];
					break;
				}
				case 3: {
					INTRO_TIME = 0;
					INTRO_ID++;
					unlock.translate[1] = BUTTON_HEIGHT[2];
					break;
				}
				case 4: {
					INTRO_TIME = 0;
					INTRO_ID++;
					timetrial.translate[1] = BUTTON_HEIGHT[3];
					break;
				}
				case 5: {
					INTRO_TIME = 0;
					INTRO_ID++;
					leaderboard.translate[1] = BUTTON_HEIGHT[4];
					break;
				}
				case 6: {
					INTRO_TIME = 0;
					INTRO_ID=0;
					swarm.translate[1] = BUTTON_HEIGHT[5];
					break;
				}
				}
				
			}
		}
		
		
		
		
		// 2D overlay pass: lighting off and an orthographic projection in pixels with the origin
		// at bottom-left, which is why onTouchEvent flips y.
		gl.glDisable(GL10.GL_LIGHTING);		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glOrthof(0.0f, scr_w, 0.0f, scr_h, 0.0f, 1.0f);


		gl.glMatrixMode(GL10.GL_MODELVIEW);
      	gl.glLoadIdentity();
      	// Ordinary alpha blending for the overlay; the cubes use additive blending, which is
      	// restored at the end of the frame.
      	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      	PureDraw(gl,toptext);
      	// Only the pressed menu button is drawn with the pulse factor; the others keep their
      	// normal scale.
      	if (PRESS_ID == 1){
      		PureScaledDraw(gl, continue_, fac);
      	} else{
      		PureDraw(gl,continue_);
      	}
      	if (PRESS_ID == 2){
      		PureScaledDraw(gl, freeplay, fac);
      	} else{
      		PureDraw(gl,freeplay);
      	}
      	if (PRESS_ID == 3){
      		PureScaledDraw(gl, unlock, fac);
      	} else{
      		PureDraw(gl,unlock);
      	}
      	if (PRESS_ID == 4){
      		PureScaledDraw(gl, timetrial, fac);
      	} else{
      		PureDraw(gl,timetrial);
      	}
      	if (PRESS_ID == 5){
      		PureScaledDraw(gl, leaderboard, fac);
      	} else{
      		PureDraw(gl,leaderboard);
      	}
      	if (PRESS_ID == 6){
      		PureScaledDraw(gl, swarm, fac);
      	} else{
      		PureDraw(gl,swarm);
      	}
    
      	PureDraw(gl,sound);
      	PureDraw(gl,exit);
      	PureDraw(gl,rater);
		
			
      	// Dialog states 1 and -1 are timed, while 10 is the steady shown state and is skipped
      	// here. Fading in uses the ease-out fac·(2-fac) and fading out uses 1 - fac²; at t=100
      	// both give 0.75.
      	if (DIALOG_ID!=0 && DIALOG_ID<10){
      		DIALOG_TIME+=dt;
      		if (DIALOG_TIME<DIALOG_TIMER){
      			fac = DIALOG_TIME / DIALOG_TIMER;
      			if (DIALOG_ID>0){
      				fac*=(2.0f-fac);
      			} else {
      				fac = 1.0f - fac*fac;
      			}
      			dialog.a = fac;
      			dialog_ok.a = fac;
      			dialog_no.a = fac;
      		} else{
      			// After 200 ms the alpha is pinned at 1 or 0, and DIALOG_ID becomes 10 (shown) or
      			// 0 (hidden).
      			fac = DIALOG_ID>0?1:0;
      			dialog.a = fac;
      			dialog_no.a = fac;
      			dialog_ok.a = fac;
      			DIALOG_TIME = 0;
      			if (DIALOG_ID<0){
      				DIALOG_ID = 0;
      			} else { 
      				DIALOG_ID = 10;
      			}
      		}
      	}
      	// Drawn in every state except hidden, including while it fades out.
      	if (DIALOG_ID!=0){
      		PureDraw(gl,dialog);
      		PureDraw(gl,dialog_ok);
      		PureDraw(gl,dialog_no);
      	} 
		      	
      	// Fade to black over 100 ms, then launch the chosen action. Flag order sets priority:
      	// unlock, then continue, time trial and free play, otherwise quit.
      	if (BFADING){
      		BFADE_TIME+=dt;
      		if (BFADE_TIME<BFADE_TIMER){
      			back.a = (float)BFADE_TIME/BFADE_TIMER;
      		} else{
      			back.a = 1;
      			if (!STARTING){
      				if (UNLOCKING){
      					StartUnlock();
      				} else if (CONTINUING) {
      					ContinueGame();
      				} else if (TIMETRIAL) {
      					TimeTrialMenu();
      				} else if (FREEPLAY){
      					FreePlay();
      				} else {
      					QuitApp();
      				}
      			}
      			STARTING = true;
      		}
			PureDraw(gl,back);
		}
      	
      	// Opening fade from full black to clear over 200 ms when the menu first appears.
      	if (BFADING_IN){
			BFADE_TIME+=dt;
      		if (BFADE_TIME<BFADE_TIMER*2){
      			float fade = 1.0f - (float)BFADE_TIME/(BFADE_TIMER*2);
      			back.a = fade;
      		} else{
      			back.a = 0;
      			BFADING_IN = false;
      			BFADE_TIME = 0;
      		}
      		PureDraw(gl,back);
      	}
		
		
		
		// Restore the perspective projection, an identity modelview and additive blending, which
		// the cube pass of the next frame relies on.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, 45.0f, ((float)scr_w) / scr_h, 0.1f, 100.0f);

		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
      	gl.glLoadIdentity();
      	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		
		  
	}
    /**
     * Screen-space objects: translate holds the pixel position and tex an index into textureIDs,
     * as PureDraw uses them.
     */
    SharedPreferences pref;
    ViewObject back;
    ViewObject toptext, freeplay, leaderboard, continue_, timetrial, unlock, swarm, sound;
    ViewObject exit,rater,dialog,dialog_ok,dialog_no;
    ViewObject background;
	/**
	 * Reads the saved-game and sound flags, builds the dialog, menu and icons, and spawns the
	 * cubes; it needs the sizes from onSurfaceChanged and the textures from loadTextures.
	 */
	private void InitObjects() {
		HAS_SAVEGAME = pref.getBoolean("SAVED", false);
    	SOUND = pref.getBoolean("SOUND", true);
		initDialog();
    	back = new ViewObject(-1, -1, false);
    	back.scale(hw,hh);
    	back.Move(hw, hh);
    	back.tex = 52;
    	back.a = 1.0f;
    	
    	toptext = new ViewObject(TOP_W,TOP_H,true);
    	toptext.tex = 51;
    	toptext.Move(hw, scr_h*0.9f);
    	
	 	box = new RectF();
	 	box.left = -10;
	 	box.right = 10;
	 	box.bottom = -10;
	 	box.top= 10;
		
	 	// dh = 0.108·scr_h is the spacing between button centres; with scr_h=1000, dh is 108, so
	 	// Continue rests at 500+2.2·108 = 737.6 and the last button at 500-302.4 = 197.6.
	 	float dh = (scr_h*.6f)*.18f;
	 	BUTTON_HEIGHT = new float[BUTTON_COUNT]; 
	 	
	 	continue_ = new ViewObject(BUTTON_W, BUTTON_H, true);
	 	continue_.Move(hw, hh + dh*2.2f);
	 	continue_.tex = 53;
	 	// Each resting height is recorded before the buttons are moved off-screen below; the
	 	// slide-in reads these targets.
	 	BUTTON_HEIGHT[0] = continue_.translate[1];
	 	
	 	freeplay =  new ViewObject(BUTTON_W, BUTTON_H, true);
	 	freeplay.Move(hw, hh + dh*1.2f);
	 	freeplay.tex = 58;
	 	BUTTON_HEIGHT[1] = freeplay.translate[1]; 
	 	
	 	unlock = new ViewObject(BUTTON_W, BUTTON_H, true);
	 	unlock.Move(hw, hh + dh*.2f);
	 	unlock.tex = 55;
	 	BUTTON_HEIGHT[2] = unlock.translate[1];
	 	
	 	timetrial = new ViewObject(BUTTON_W, BUTTON_H, true);
		timetrial.Move(hw, hh - dh*.8f);
	 	timetrial.tex = 54; 
	 	
	 	
	 	BUTTON_HEIGHT[3] = timetrial.translate[1];
	 	
	 	leaderboard = new ViewObject(BUTTON_W, BUTTON_H, true);
	 	leaderboard.Move(hw, hh - dh*1.8f);
	 	leaderboard.tex = 56;
	 	BUTTON_HEIGHT[4] = leaderboard.translate[1];
	 	
	 	swarm = new ViewObject(BUTTON_W, BUTTON_H, true);
	 	swarm.Move(hw, hh - dh*2.8f);
	 	swarm.tex = 57;
	 	BUTTON_HEIGHT[5] = swarm.translate[1];
		
	 	// This only greys the button; onDown also checks HAS_SAVEGAME and ignores taps on it.
	 	if (!HAS_SAVEGAME){
	 		disableContinue();
	 	}
	 	
	 	// Bottom icon row: sound just right of centre, rater at three quarters of the width, exit
	 	// flush with the right edge, each centred ICO/2 above the bottom.
	 	float x_start = scr_w*.5f;
	 	sound = new ViewObject(ICO,ICO,true);
	 	sound.Move(ICO/2+x_start,ICO/2);
	 	sound.tex = 65;
	 	
	 	rater = new ViewObject(ICO,ICO,true);
	 	rater.Move(scr_w*0.75f,ICO/2);
	 	rater.tex = 67;
	 	
	 	exit = new ViewObject(ICO,ICO,true);
	 	exit.Move(scr_w-ICO/2,ICO/2);
	 	exit.tex = 64;
	 	
	 	if (SOUND){
	 		sound.tex = 65; 
	 	} else{
	 		sound.tex = 66;
	 	}
	 	// A fresh slot table, so the ten spawns take depths 0 to 9 in order.
	 	cubes.clear();
	 	used_cubes = new boolean[num_count];
	 	for (int i=0; i<num_count; i++){
	 		addObject();
	 	}
	 	
	 	// Park all six buttons one screen height down and start the slide-in with the first one.
	 	continue_.translate[1] = -scr_h;
	 	freeplay.translate[1] = -scr_h;
	 	timetrial.translate[1] = -scr_h;
	 	unlock.translate[1] = -scr_h;
	 	leaderboard.translate[1] = -scr_h;
	 	swarm.translate[1] = -scr_h;
	 	INTRO_ID = 1;
	}
	/**
	 * Spawns one cube on a random edge of its depth's area, heading inward, with its faces from
	 * one random colour set. If every slot is taken, the depth falls back to 0.
	 */
	private void addObject() {
		int z_ = 0;
		for (int i=0; i<num_count; i++){
			if (!used_cubes[i]){
				z_ = i;
				used_cubes[i] = true;
				break;
			}
		}
		
		float d = 5.328f;
		CubeS t = new CubeS(CUBE_SIZE);
		
		t.depth = z_;
		// col is the first texture of one of the nine pipe colour sets (0, 5, … 40); the faces use
		// pipe textures 0, 1 and 2 of that set.
		int col = (ran.nextInt(9))*5;
		
		t.faces[0] = textureIDs[col];
		t.faces[1] = textureIDs[col+1];
		t.faces[2] = textureIDs[col];
		t.faces[3] = textureIDs[col+2];
		t.faces[4] = textureIDs[col+2];
		t.faces[5] = textureIDs[col+1];
		// Rotation speed falls between 45 and 90.
		t.rotate_x_speed = (0.5f + 0.5f*ran.nextFloat() )*90;
		
		t.xr = ran.nextFloat();
		t.yr = ran.nextFloat();
		t.yr = ran.nextFloat();
		
		// Each speed lies between 0.4·d and 0.55·d, about 2.13 to 2.93.
		float x_speed = d*(0.4f+0.15f*ran.nextFloat());
		float y_speed = d*(0.4f+0.15f*ran.nextFloat());
		// Deeper slots spawn farther out: depth 0 gives d = 7.992 and depth 9 gives 15.18. outBox
		// allows 13 and 36.4 for those depths, so a new cube always starts inside its box.
		d*=1.5f*(z_+10)/10.0f;
		
		float x_pos = d*(1.0f-2.0f*ran.nextFloat());
		float y_pos = d*(1.0f-2.0f*ran.nextFloat());
		
		// Picks which edge the cube enters from. The speed signs point it back across the view.
		int line_id = ran.nextInt(4);
		
		// On the free axis, the speed sign turns the cube toward the centre; for example, a cube
		// entering from the top at x_pos 3 gets a negative x speed.
		switch(line_id){
			case 0: {
				y_pos = d;
				y_speed *= -1.0f;
				x_speed *= x_pos>0?-1:1;
				break;
			}
			case 1: {
				y_pos = -d;
				x_speed *= x_pos>0?-1:1;
				break;
			}
			case 2: {
				x_pos = -d;
				y_speed *= y_pos>0?-1:1;
				break;
			}
			case 3: {
				x_pos = d;
				x_speed *= -1;
				y_speed *= y_pos>0?-1:1;
				break;
			}
		}
		
		t.v_x = x_speed;
		t.v_y = y_speed;
		t.x = x_pos;
		t.y = y_pos;
		
		cubes.add(t);
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// GL state that stays for all frames: depth compare, blending, 2D textures, and a light at
		// +z with half-grey ambient and white diffuse.
		gl.glClearDepthf(1.0f);
		gl.glDepthFunc( GL10.GL_LEQUAL );
		gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST );
		
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DITHER);						// Enable Dithering
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		gl.glEnable(GL10.GL_TEXTURE_2D);					// Enable Texture Mapping
	
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lightAmbient, 0);	// Setup The Ambient Light
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, lightDiffuse, 0);	// Setup The Diffuse Light
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightPosition, 0);	// Position The Light
		gl.glEnable(GL10.GL_LIGHT1);	
		gl.glEnable(GL10.GL_LIGHT0);
		 
	}

	



	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		// All pixel sizes follow from the screen width (the dialog also uses the height). With
		// scr_w=720 this gives a 648×162 title, 504×85 buttons, ICO 108 and CUBE_SIZE 144.
		scr_h = height;
		scr_w = width;
		hh = (int) (scr_h*0.5f); 
		hw = (int) (scr_w*0.5f);
		
		TOP_W = (int)(0.9f*scr_w);
		TOP_H = (int)(0.25f*TOP_W);
		
		BUTTON_W = (int)(scr_w*0.7f);
		BUTTON_H = (int)(BUTTON_W*0.17);
		
		DIALOG_W = (int)(scr_w*.8f);
		DIALOG_H = (int)(scr_h *.3f);
		
		DBUTTON_W = (int)(DIALOG_W* .45f);
		DBUTTON_H = (int)(DIALOG_H*.4f);
		
		CUBE_SIZE = (int)(scr_w*.2f);
		
		ICO = (int)(scr_w*.15f);
		
		bitmapDrawer = new BitmapDrawer(context,scr_w);
		
		
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        GLU.gluPerspective(gl, 45.0f, ((float)width) / height, 0.1f, 100.0f);

        // View settings
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Order matters: textures need the sizes and bitmapDrawer, and InitObjects needs
        // textureIDs for the cube faces. Each surface change rebuilds everything.
        loadTextures(gl,context);
        
        InitObjects();
        InitSound();
        System.gc();
		
	}
	/**
	 * Ratio of size to the power of two above floor(log2(size)); for 100 that power is 2^7 = 128,
	 * giving 0.78125.
	 */
	public float rat(int size) {
	    return ((float)size) / Math.round(Math.pow(2, Math.floor(Math.log(size)/Math.log(2)) + 1));
	}

	/**
	 * Handles only ACTION_DOWN, and only while no fade-out runs. Raw y is flipped to the overlay's
	 * bottom-left origin, and the method returns false either way.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
	if (READY && !BFADING){	
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
						onDown(event.getRawX(), scr_h-event.getRawY());
						break;
			}
	}
		return false;
	}
	private PointF DOWN_POINT;
	
	/**
	 * While no dialog is up, tests the menu buttons and icons; while a dialog is fading in or
	 * shown, it tests only OK and No. A hit plays the click and sets an ID, and the frame loop
	 * finishes the action after the pulse.
	 */
	private void onDown(float x, float y) {
		DOWN_POINT = new PointF(x,y);
		if (DIALOG_ID==0){
			if (PRESS_ID==0){
				if (continue_.inRect(DOWN_POINT) && HAS_SAVEGAME){
					PlaySound(0, 1.0f);
					PRESS_ID = 1;
					CONTINUING = true;
				} else if (freeplay.inRect(DOWN_POINT)){
					PlaySound(0, 1.0f);
					PRESS_ID = 2;
				} else if (unlock.inRect(DOWN_POINT)){
					PlaySound(0, 1.0f);
					PRESS_ID = 3;
				} else if (timetrial.inRect(DOWN_POINT)){
					PlaySound(0, 1.0f);
					PRESS_ID = 4;
				} else if (leaderboard.inRect(DOWN_POINT)){
					PlaySound(0, 1.0f);
					PRESS_ID = 5;
				} else if (swarm.inRect(DOWN_POINT)){
					PlaySound(0, 1.0f);
					PRESS_ID = 6;
				}
				if (PRESS_ID!=0){
					PRESSED = true;
				}
			} if (BUTTON_ID ==0){
				if (sound.inRect(DOWN_POINT)){
					PlaySound(0,1.0f);
					BUTTON_ID = 1;
				} else if (exit.inRect(DOWN_POINT)){
					// Picks the exit wording for the dialog that opens once the pulse ends.
					dialog.tex = 46;
					PlaySound(0,1.0f);
					BUTTON_ID = 2;
				} else if (rater.inRect(DOWN_POINT)){
					PlaySound(0,1.0f);
					BUTTON_ID = 100;
				}
			}
		} if (DIALOG_ID>0 && BUTTON_ID==0){
			if (dialog_ok.inRect(DOWN_POINT)){
				PlaySound(0,1.0f);
				BUTTON_ID = 3;
			} else if (dialog_no.inRect(DOWN_POINT)){
				PlaySound(0,1.0f);
				BUTTON_ID = 4;
			}
		}
	}



	/**
	 * Creates TEX_COUNT texture names and uploads one bitmap to each, with linear filtering and
	 * edge clamping.
	 */
	public void loadTextures( final GL10 gl, final Context context){		
		Bitmap dummy  = Bitmap.createBitmap (1,1, Bitmap.Config.ALPHA_8);
        textureIDs = new int[TEX_COUNT];
        gl.glGenTextures(TEX_COUNT, textureIDs, 0);
        
        for (int i=0; i <TEX_COUNT; i++){   
			Bitmap bitmap;
			boolean dumm = false;
		    // ...and bind it to OUR texture reference.
		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[i]);
		    // Linear filtering, clamped to edge
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		  
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		    
        	
        	// Fixed indexes hold the UI art; any index not listed gets the shared 1×1 placeholder.
        	switch (i){
	    	case 53: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.continued));
	    		break;
	    	} case 58: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.freeplay));
	    		break;
	    	} case 56: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.highscores));
	    		break;
	    	} case 55: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.unlock));
	    		break;
	    	} case 57: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.swarm));
	    		break;
	    	} case 54: {
	    		bitmap = bitmapDrawer.getButton(BUTTON_W,BUTTON_H,resources.getString(R.string.timetrial));
	    		break;
	    	} case 46: {
	    		bitmap = bitmapDrawer.getDialogBack(DIALOG_W,DIALOG_H,resources.getString(R.string.exitapp));
	    		break;
	    	} case 47: {
	    		bitmap = bitmapDrawer.getDialogBack(DIALOG_W,DIALOG_H,resources.getString(R.string.overwrite));
	    		break;
	    	} case 48: {
	    		bitmap = bitmapDrawer.getDialogButton(DBUTTON_W,DBUTTON_H,resources.getString(R.string.ok));
	    		break;
	    	} case 49: {
	    		bitmap = bitmapDrawer.getDialogButton(DBUTTON_W,DBUTTON_H,resources.getString(R.string.no));
	    		break;
	    	} case 52: {
	    		bitmap = bitmapDrawer.CreateBlack();
	    		break;
	    	} case 51: {
	    		bitmap = bitmapDrawer.drawToptext(TOP_W, TOP_H, resources.getString(R.string.app_name));
	    		break;
	    	} case 64: {
	    		bitmap = bitmapDrawer.getExitIco(ICO);
	    		break;
	    	} case 65: {
	    		bitmap = bitmapDrawer.getSoundIco(ICO,true);
	    		break;
	    	} case 66: {
	    		bitmap = bitmapDrawer.getSoundIco(ICO,false);
	    		break;
	    	} case 67: {
	    		bitmap = bitmapDrawer.getStarIco(ICO);
	    		break;
	    	} case 59: {
	    		bitmap = bitmapDrawer.getPipe(CUBE_SIZE, 0, -1, BACK_COL, -1);
	    		break;
	    	} case 60: {
	    		bitmap = bitmapDrawer.getPipe(CUBE_SIZE, 1, -1, BACK_COL, 0);
	    		break;
	    	} case 61: {
	    		bitmap = bitmapDrawer.getPipe(CUBE_SIZE, 2, -1, BACK_COL,  0);
	    		break;
	    	} case 62: {
	    		bitmap = bitmapDrawer.getPipe(CUBE_SIZE, 3, -1, BACK_COL, 0);
	    		break;
	    	} case 63: {
	    		bitmap = bitmapDrawer.getPipe(CUBE_SIZE, 5, -2 , BACK_COL , 0);
	    		break;
	    	} default: {
	    		dumm = true;
	    		bitmap = dummy;
	    		break;
	    	}
			
        	}
        	
        	// The first 45 indexes are the cube pipes, 9 colour sets of 5; i=23 gives set 4, pipe
        	// 3.
        	if (i<9*5){
        		dumm = false;
        		int color_set = i / 5;
        		int pipe_id = i % 5;
        		bitmap = bitmapDrawer.getPipe(CUBE_SIZE,pipe_id,color_set, BACK_COL, -1);
        	}
		    
		
		    // Use the Android GLUtils to specify a two-dimensional texture image from our bitmap

		    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		    // Reading the error flag also clears any pending GL error.
		    gl.glGetError();
		    // texImage2D copies the pixels into GL, so the bitmap can be freed; the shared
		    // placeholder is kept because later indexes reuse it.
		    if (!dumm){
		    	bitmap.recycle();
		    }
        }
		
	}


	/**
	 * Replaces the modelview for each object so transforms never pile up, then draws at its pixel
	 * position and scale.
	 */
	private void PureDraw(final GL10 gl, ViewObject in){
		gl.glLoadIdentity();
		gl.glTranslatef(in.translate[0], in.translate[1], 0);
		gl.glScalef(in.scale[0], in.scale[1], 1);
		
		in.draw(gl, textureIDs[in.tex]);
	}
	
	/**
	 * Same as PureDraw, with both scales multiplied by fac for the press pulse.
	 */
	private void PureScaledDraw(final GL10 gl, ViewObject in, float fac){
		gl.glLoadIdentity();
		gl.glTranslatef(in.translate[0], in.translate[1], 0);
		gl.glScalef(in.scale[0]*fac, in.scale[1]*fac, 1);
		
		in.draw(gl, textureIDs[in.tex]);
	}
	
	/**
	 * Runs on every surface change, so any earlier pool is released first. The single click sample
	 * becomes SoundMap index 0.
	 */
	public void InitSound(){
		SoundMap = new ArrayList<Integer>();
		((IntroActivity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (soundPool != null) soundPool.release();
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	            @Override
	            public void onLoadComplete(SoundPool soundPool, int sampleId,
	                            int status) {
	                    loaded = true;
	            }
		});
		SoundMap.add(soundPool.load(context, R.raw.click, 1));
  	}
	  
	/**
	 * Silent when sound is off or no sample has loaded yet. Volume is the music stream's level
	 * over its maximum, so 9 of 15 gives 0.6, and playback is posted to the UI thread.
	 */
	private void PlaySound(final int id, final float speed){
		if (SOUND){
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			final float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			final float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final float volume = actualVolume / maxVolume;
			if (loaded) {
				((IntroActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						soundPool.play(SoundMap.get(id), volume, volume, 1, 0, speed);
					}
				});
			}
		} 
	
	}
	
	/**
	 * Shows a short toast, posted to the UI thread.
	 */
	public void msg(final String msg_){
		((IntroActivity)context).runOnUiThread(new Runnable() {public void run() {Toast.makeText(context, msg_, Toast.LENGTH_SHORT).show();}});
	}

	/**
	 * Centres the dialog and places OK and No side by side, 0.52 button widths left and right of
	 * centre, offset down from the dialog centre by its vertical scale plus 0.65 button heights.
	 */
	private void initDialog(){
		dialog = new ViewObject(DIALOG_W,DIALOG_H,true);
		dialog.Move(scr_w/2, scr_h/2);
		dialog.tex = 46;
		dialog_ok = new ViewObject(DBUTTON_W,DBUTTON_H,true);
		dialog_ok.Move(dialog.translate[0]-DBUTTON_W*.52f, dialog.translate[1]  - dialog.scale[1] +0.65f*DBUTTON_H);
		dialog_ok.tex = 48;
		
		dialog_no = new ViewObject(DBUTTON_W,DBUTTON_H,true);
		dialog_no.Move(dialog.translate[0] + DBUTTON_W*.52f , dialog_ok.translate[1]);
		dialog_no.tex = 49;
	}
	/**
	 * A visual disable only: light grey at 60% alpha.
	 */
	private void disableContinue(){
		continue_.setColor(Color.parseColor("#c3c3c3"));
		continue_.a = 0.6f;
	}
	
	/**
	 * Clears the saved-game flag both in the activity's preferences and in memory, so Continue
	 * taps stay ignored from now on.
	 */
	private void disableSave() {
		SharedPreferences pref =  ((IntroActivity)context).preferences;
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SAVED", false);
		HAS_SAVEGAME = false;
		edit.commit();
	}
	
	/**
	 * Swaps the icon texture and stores the choice, which InitObjects reads at the next setup.
	 */
	private void setSound(boolean sound_){
		if (sound_){
			sound.tex = 65;
		} else{
			sound.tex = 66;
		}
		SharedPreferences pref =  ((IntroActivity)context).preferences;
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SOUND", sound_);
		edit.commit();
	}
	
	/**
	 * s = 1.3·(2·depth+10)/10 grows the ±10 box with depth, to ±26 at depth 5; leaving on any side
	 * counts as out.
	 */
	private boolean outBox(CubeS    obj) {
		float s = 1.3f*(obj.depth*2+num_count)/num_count;
		return  obj.x > (box.right*s) || obj.x < (box.left*s) ||
			  obj.y > (box.top*s)   || obj.y < (box.bottom*s);
	}
	public void killSound() {
		soundPool.release();
	}
	
	/**
	 * These helpers are called from onDrawFrame and post each IntroActivity call to the UI thread.
	 */
	private void TimeTrialMenu(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).OpenTimeTrial();} });
	}
	private void ContinueGame(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).startMainActivity();} });
	}
	private void StartUnlock(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).startUnlockActivity();} });
	}
	private void QuitApp(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).QuitApp();} });
	}
	private void FreePlay(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).StartFreePlay();} });
	}
	private void ShowLeaderboard(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).ShowLeaderboard();} });
	}
	private void OpenSwarm(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).ShowSwarm();} });
	}
	private void OpenRater(){
		((IntroActivity)context).runOnUiThread(new Runnable() { public void run() {((IntroActivity)context).OpenRater();} });
	}
	
}
