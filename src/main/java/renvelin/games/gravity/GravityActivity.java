/*
 * Runs a bubble-popping game on Android in which an activity hosts a single surface view, a
 * background thread advances and draws the game, and touch events on the UI thread pick a mode,
 * pop bubbles and toggle music. The game thread steps at a fixed rate; each step spawns bubbles
 * and moves them, then the thread draws one frame. The touch handler and the game thread share the
 * bubble list, score, lives and mode. Bubble updates and touch pops lock the surface holder so
 * they do not interleave. The looping music player belongs to the panel, but the activity pauses,
 * resumes and releases it, and stores whether sound was on across launches.
 */
package renvelin.games.gravity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("WrongCall")
public class GravityActivity extends Activity {
	/**
	 * Created in onCreate; the lifecycle callbacks check it for null before touching its music
	 * player.
	 */
	private Panel myPanel = null;
    /**
     * Music state captured in onPause, so that onResume restarts the music only if it was audible,
     * and onDestroy can still report it after the pause.
     */
    private boolean MusicWasPlaying = false;
    /**
     * Plays the short pop effect, separately from the looping background music held by the panel.
     */
    private SoundPool soundPool;
    private int soundID;
    
    /**
     * Reads the saved sound preference before building the panel, because the panel's constructor
     * decides whether the music starts immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide the window title.      

        // Create and set our Panel as the only view of this Activity
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Defaults to sound on when no preference has been saved yet, such as on first launch.
		boolean soundOn = settings.getBoolean("Sound", true);
        myPanel  = new Panel(this, soundOn);
        setContentView(myPanel); 
        // Makes the hardware volume keys adjust the music stream, the same stream that both the
        // music and the pop effect use.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allows up to 10 pop effects to overlap on the music stream; the sound is loaded once
        // here and played by id later.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundID  = soundPool.load(this, R.raw.pop, 1);
    }    
    
	/**
	 * Back during a game is consumed to return to the menu; on the menu it falls through to the
	 * default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean wasHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		wasHandled = myPanel.handleBackOnKeyDown();
        }
        // Only the panel's answer decides whether the base class also handles the key.
        return wasHandled ? wasHandled : super.onKeyDown(keyCode, event);
    }
	
    /**
     * Records whether music was playing before pausing it; without this, onResume could not tell a
     * muted game from a paused one.
     */
    @Override
    protected void onPause() {
		 if (myPanel != null && myPanel.mp != null)
		 {
			 MusicWasPlaying = myPanel.mp.isPlaying();
			 myPanel.mp.pause();
		 }
	     super.onPause();
    }
    
	/**
	 * Restarts music only if it was playing at pause time, so a player who muted the game stays
	 * muted after returning.
	 */
	@Override
    protected void onResume() {
		 if (myPanel != null && myPanel.mp != null)
		 	if (MusicWasPlaying)
		 	{
		 		myPanel.mp.start();
		 	}
	     super.onResume();
	     
    }
	
	/**
	 * Persists the sound preference, then stops and releases the player; the player cannot be used
	 * after release.
	 */
	@Override
	protected void onDestroy()
	{
		if (myPanel != null && myPanel.mp != null)
		{
			// Private preferences of this activity, the same store onCreate reads the "Sound" key
			// from.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// onPause has already paused the player, so use the state saved there
			editor.putBoolean("Sound", MusicWasPlaying || myPanel.mp.isPlaying());
			editor.commit();
			myPanel.mp.stop();
			myPanel.mp.release();
		}
		// Released unconditionally, since onCreate always creates the pool.
		soundPool.release();
		super.onDestroy();
	}
	
	/**
	 * Menu is the mode selection screen; the other three values are playable modes with different
	 * spawn, scoring and game-over rules.
	 */
	public enum GameMode
	{
		Menu,
		ToddlerMode,
		GameMode,
		TimedMode
	}
	
	/**
	 * The game's view and state: it lays out menu buttons when the surface appears, starts and
	 * stops the game thread, spawns and moves bubbles, handles taps and draws each frame.
	 */
	class Panel extends SurfaceView implements SurfaceHolder.Callback {
		private TutorialThread _thread;
		/**
		 * Bubbles currently in play; the game thread adds, moves and removes them while the UI
		 * thread pops them, both under the surface holder lock.
		 */
		private ArrayList<GraphicObject> _graphics = new ArrayList<GraphicObject>();
		private Random generator = new Random();
		private float mLastX = 0;
		private float mLastY = 0;
		/**
		 * Counts pops up and, outside timed mode, counts bubbles that come to rest down; in game
		 * mode, a negative score ends the game.
		 */
		private long mScore  = 0;
		/**
		 * Uptime in milliseconds at which timed mode ends, set 60000 ms after timed mode is
		 * chosen.
		 */
		private long mTimedModeEnd = 0;
		/**
		 * Only used in timed mode: each bubble that comes to rest costs one life, and zero lives
		 * ends the game.
		 */
		private int  mLives  = 10;
		/**
		 * Read by the game thread's loop condition: once set, the thread draws a final frame and
		 * exits.
		 */
		public boolean mGameOver = false;
		private GameMode mCurrentMode = GameMode.Menu;
		public MediaPlayer mp = new MediaPlayer();
		/**
		 * Wall-clock time before which addNew will not spawn another bubble.
		 */
		private long _timeToProtected = 0;
		private Bitmap mBackground;
		/**
		 * Hit area for the sound toggle; onDraw moves it to wherever the current mute or unmute
		 * icon was drawn.
		 */
		private GraphicObject mMuted;
		private GraphicObject mNotMuted;
		private GraphicObject mToddlerMode;
		private GraphicObject mGameMode;
		private GraphicObject mTimedMode;
		private GraphicObject mInfoLink;
		
		  /**
		   * Decodes all menu and icon bitmaps once, registers itself for surface callbacks and
		   * prepares the music, starting it only if soundOn.
		   */
		  public Panel(Context context, Boolean soundOn) {
		        super(context);
		        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		        mMuted = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.mute), 0);
		        mNotMuted = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.notmute),0);
		        mToddlerMode = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.toddlermode),0);
		        mGameMode = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.gamemode),0);
		        mTimedMode = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.timedmode),0);
		        mInfoLink = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.renvelin_info), 0);
		        
		        getHolder().addCallback(this);
		        setFocusable(true);
		        SetUpMediaPlayer(soundOn);
		    }
		  
		  /**
		   * Loads the looping music asset from a slice of the asset descriptor. Load errors are
		   * only printed, so setup continues with an unprepared player. Callers reset the player
		   * first when it is in a bad state.
		   */
		  public void SetUpMediaPlayer(boolean play)
		  {
			  try {
				  AssetManager am = getAssets();
				  AssetFileDescriptor afd = am.openFd("poppingbubbles.mp3");
				  
				  // The offset and length select this asset's bytes within the descriptor; the
				  // descriptor is closed once the player has its data source.
				  mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				  afd.close();
				  mp.prepare();
			  } catch (IllegalArgumentException e) {
				  e.printStackTrace();
			  } catch (IllegalStateException e) {
				  e.printStackTrace();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
			  mp.setVolume(100,100);
			  mp.setLooping(true);
			  if (play)
			  {
				  mp.start();
			  }
		 }
		  
		  /**
		   * Scales the pop volume by the music stream's current level; for example, a level of 6
		   * out of 15 plays the pop at 0.4 on both channels.
		   */
		  private void PlayPopSound()
		  {
			    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        float volume = streamVolumeCurrent / streamVolumeMax;
		        
		        soundPool.play(soundID, volume, volume, 1 , 0 , 1.0f);
		  }

		/**
		 * Stops the running game and starts a fresh one, which always begins on the menu; returns
		 * false on the menu so the activity handles Back normally.
		 */
		public boolean handleBackOnKeyDown() {
			if (mCurrentMode != GameMode.Menu) {
				KillCurrentGameThread();
				StartGame();
				return true;
			}
			return false;
		}

		/**
		 * Handles only finger-up events and always reports the event as consumed. On the menu or
		 * game-over screen, the info icon and the bottom 40 pixels open web pages, and any other
		 * tap after game over restarts. Otherwise a tap on the sound icon toggles music; any other
		 * tap picks a mode on the menu or pops bubbles in play.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				mLastY = event.getY();
				mLastX = event.getX();
				if (mCurrentMode == GameMode.Menu || mGameOver) {
					if (mInfoLink.getIsHitBy(mLastX, mLastY, false)) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.developer.example/#bubbles"));
						startActivity(i);
					}
				}
				// The bottom 40-pixel strip is where the references text is drawn on the menu and
				// game-over screens.
				if ((mLastY > getHeight() - 40) && (mCurrentMode == GameMode.Menu || mGameOver))
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example"));
					startActivity(i);
				}
				else if (mGameOver)
				{
					// Starting a new game creates a new thread, so the old one is joined first;
					// StartGame returns to the menu.
					KillCurrentGameThread();
					StartGame();
					return true;
				}
				
				if (!mGameOver) {
					// When music is stopped, start throws if the player is in a bad state;
					// resetting and setting it up again with play true recovers and starts
					// playback.
					if (mMuted.getIsHitBy(mLastX, mLastY, false)) {
						if (mp.isPlaying()) {
							mp.pause();
						} else {
							try {
								mp.start();
							} catch (IllegalStateException e) {
								mp.reset();
								SetUpMediaPlayer(true);
							}
						}
						return true;
					}

				// If several button areas contain the tap, the last one checked wins.
				if (mCurrentMode == GameMode.Menu) {
					if (mToddlerMode.getIsHitBy(mLastX, mLastY, false)) {
						mCurrentMode = GameMode.ToddlerMode;
					}
					if (mGameMode.getIsHitBy(mLastX, mLastY, false)) {
						mCurrentMode = GameMode.GameMode;
					}
					if (mTimedMode.getIsHitBy(mLastX, mLastY, false)) {
						mCurrentMode = GameMode.TimedMode;
						mTimedModeEnd = SystemClock.uptimeMillis() + 60000;
					}
				} else {
					try {
						// Locks the same holder that the game thread locks while updating and
						// drawing, so the bubble list is not changed mid-iteration.
						synchronized (_thread.getSurfaceHolder()) {
							for (GraphicObject i : _graphics) {
								// Every bubble under the tap is popped, so one tap over
								// overlapping bubbles scores once per bubble.
								if (i.getIsHitBy(mLastX, mLastY,
										mCurrentMode == GameMode.ToddlerMode)) {
									i.setIsPopped(true);
									PlayPopSound();
									mScore++;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				}
			}
	        return true;
	    }

	    /**
	     * Runs once per game tick on the game thread, under the surface holder lock. Bubbles
	     * popped on the previous tick are collected for removal. Others move by their speed, are
	     * kept inside the view, and lose vertical speed at each top or bottom contact until they
	     * come to rest. It then applies the current mode's game-over rule.
	     */
	    public void updatePhysics() {
	    	
	    	ArrayList<GraphicObject> objectsToRemove = new ArrayList<GraphicObject>();
	    	for (GraphicObject i : _graphics)
	    	{
	    		// A bubble popped by a tap or by coming to rest is skipped for movement and may be
	    		// removed at the end of this pass.
	    		if (i.getIsPopped())
	    		{
	    			objectsToRemove.add(i);
	    			continue;	
	    		}
	    		if (!i.getAtRest())
	    		{
	    			GraphicObject.Coordinates tempCoords = i.getCoordinates();
	    			GraphicObject.Speed tempSpeed = i.getSpeed();
	    			
			    	boolean bottomHit = false;
			    	// Speeds are stored as magnitudes, and the direction flags choose whether they
			    	// are added or subtracted.
			    	if (tempSpeed.getXDirection() == GraphicObject.Speed.X_DIRECTION_RIGHT)
			    	{
			    		tempCoords.setX( tempCoords.getX() + tempSpeed.getX());
			    	}
			    	else
			    	{
			    		tempCoords.setX( tempCoords.getX() - tempSpeed.getX());
			    	}
			    	
			    	if (tempSpeed.getYDirection() == GraphicObject.Speed.Y_DIRECTION_DOWN)
			    	{
			    		tempCoords.setY( tempCoords.getY() + tempSpeed.getY());
			    		tempSpeed.setY(tempSpeed.getY() + 0);
			    	}
			    	else
			    	{
			    		tempCoords.setY( tempCoords.getY() - tempSpeed.getY() - 0);
			    		tempSpeed.setY(tempSpeed.getY() - 0);
			    	}
			    	
			    	// Check if your fancy bubble has hit the side of the screen.
			    	// * Also check to see if it is off the side by how much.
			    	if ((tempCoords.getX() ) < 0)
			    	{
			    		// Past the left edge, the bubble turns around and is mirrored back in; for
			    		// example, x = -3 becomes 3.
			    		tempSpeed.toggleXDirection();
			    		tempCoords.setX( - tempCoords.getX());
			    	}
			    	else if ((tempCoords.getX() + i.getGraphic().getWidth()) > getWidth())
			    	{
			    		tempSpeed.toggleXDirection();
			    		// Simplifies to view width minus bubble width, which places the bubble
			    		// flush against the right edge; for example, with width 480, bubble width
			    		// 50 and x 440, it becomes 430.
			    		tempCoords.setX( tempCoords.getX() + getWidth() - (tempCoords.getX() + i.getGraphic().getWidth()));
			    	}
			    	// Check if the bubble has hit the ceiling
			    	if (tempCoords.getY()  < 0)
			    	{
			    		// A contact with either the top or the bottom counts as a bounce and damps
			    		// vertical speed below.
			    		bottomHit = true;
			    		tempCoords.setY( - tempCoords.getY());
			    	}
			    	// Check if the bubble has hit the floor
			    	else if ((tempCoords.getY() + i.getGraphic().getHeight()) > getHeight())
			    	{
			    		bottomHit = true;
			    		// Simplifies to view height minus bubble height, which places the bubble
			    		// flush on the floor.
			    		tempCoords.setY( tempCoords.getY() + getHeight() - (tempCoords.getY() + i.getGraphic().getHeight()));
			    	}
			    	
			    	if (bottomHit)
			    	{
			    		// Divides vertical speed by 2.5 and rounds; for example, 9 becomes 4,
			    		// which keeps moving, while 7 becomes 3 and 5 becomes 2, which come to
			    		// rest.
			    		tempSpeed.setY((int)Math.round(tempSpeed.getY()/2.5));
			    		if (tempSpeed.getY() <= 3)
			    		{
			    			tempSpeed.setY(0);
			    			i.setAtRest(true);
			    			// A bubble that comes to rest is a miss: it costs a life in timed mode
			    			// and a point otherwise, and it is marked popped so the next tick
			    			// collects it.
			    			if (mCurrentMode == GameMode.TimedMode)
			    			{
			    				mLives--;
			    			}
			    			else
			    			{
			    				mScore--;
			    			}
			    			i.setIsPopped(true);
			    			
			    		}
			    		
			    	}
	    		}
	    	}
	    	// Removal happens after the loop because removing from the list while iterating it
	    	// would throw.
	    	for(GraphicObject i : objectsToRemove)
	    	{
	    		if (i.getShouldRemove())
	    		{
	    			this._graphics.remove(i);
	    		}
	    	}
	    	// Timed mode ends on zero lives or after the deadline; game mode ends when the score
	    	// drops below zero, for example a first miss before any pop; toddler mode never ends.
	    	if (mCurrentMode == GameMode.TimedMode)
	    	{
	    		if (mLives <= 0 || SystemClock.uptimeMillis() > mTimedModeEnd)
	    		{
	    			mGameOver = true;
	    		}
	    	}
	    	else if (mCurrentMode != GameMode.ToddlerMode)
	    	{
	    		if (mScore < 0)
	    		{
	    			mGameOver = true;
	    		}
	    	}
	    }
	    
	    /**
	     * Called by the game thread, and may receive null when the surface could not be locked.
	     * The canvas is always cleared and the sound icon drawn. Then the menu, the bubbles with
	     * score and lives, or the game-over screen is drawn, depending on mode and mGameOver.
	     */
	    @Override
	    public void onDraw(Canvas canvas) {
	        if (canvas != null) {
	        	canvas.drawColor(Color.BLACK);
	   		 	canvas.drawBitmap(mBackground, 0, 0, null);
			 	Paint p = new Paint();
			 	p.setStyle(Paint.Style.FILL);
			 	p.setAntiAlias(true);
			 	p.setColor(Color.WHITE);
		         // Find where to draw the image
			 	int xdraw = (canvas.getWidth() - 5);
			 	// The icon sits 5 pixels in from the right edge at y = 10, shifted left by its own
			 	// width.
			 	try {
			 		if (mp.isPlaying())
			 		{	xdraw -= mNotMuted.getWidth();
			 			canvas.drawBitmap(mNotMuted.getGraphic(), xdraw, 10, null);
			 		}
			 		else
			 		{
			 			xdraw -= mMuted.getWidth();
			 			canvas.drawBitmap(mMuted.getGraphic(), xdraw,10,null);
			 		}
        		} catch (IllegalStateException e) {
        			// isPlaying throws when the player is in an invalid state; it is rebuilt
        			// silent here so drawing can continue.
        			mp.reset();
        			SetUpMediaPlayer(false);
        		}
	        	// Moves the hit area to the icon just drawn, so taps match what is on screen.
	        	mMuted.getCoordinates().setX(xdraw);
	         	mMuted.getCoordinates().setY(10);
	         	if (mCurrentMode == GameMode.Menu)
	         	{
	         		canvas.drawBitmap(mGameMode.getGraphic(), mGameMode.getCoordinates().getX(), mGameMode.getCoordinates().getY(), null);
	         		canvas.drawBitmap(mToddlerMode.getGraphic(), mToddlerMode.getCoordinates().getX(), mToddlerMode.getCoordinates().getY(), null);
	         		canvas.drawBitmap(mTimedMode.getGraphic(), mTimedMode.getCoordinates().getX(), mTimedMode.getCoordinates().getY(), null);
	         		p.setTextSize(20);
	         		// Centres the references text horizontally, 20 pixels above the bottom of the
	         		// view.
	         		canvas.drawText(getContext().getString(R.string.references), this.getWidth() / 2 - p.measureText(getContext().getString(R.string.references))/2, this.getHeight() - 20, p);

	         		canvas.drawBitmap(mInfoLink.getGraphic(), mInfoLink.getCoordinates().getX(), mInfoLink.getCoordinates().getY(), null);
	         	}
	         	else if (!mGameOver)
	         	{
	         		for (GraphicObject i : _graphics)
		  		 	{
		  		 		Bitmap temp  = i.getGraphic();
		  		 		GraphicObject.Coordinates coords = i.getCoordinates();
		  		 		canvas.drawBitmap(temp, coords.getX(), coords.getY(), null);
		  		 	}
		  		 	p.setTextSize(40);
		  		 	if (mCurrentMode != GameMode.ToddlerMode)
		  		 	{
		  		 		canvas.drawText("Score: " + Long.toString(mScore), 20, 35, p);
		  		 	}
		  		 	if (mCurrentMode == GameMode.TimedMode)
		  		 	{
		  		 		canvas.drawText("Lives: " + Integer.toString(mLives), 20,70,p);
		  		 	}
	         	}
	        	else
	        	{
	        		// The game-over text is centred at y = 250, and in timed mode the final score
	        		// at y = 500.
	        		p.setTextSize(70);
	        		canvas.drawText("Game Over!", this.getWidth() / 2 - p.measureText("Game Over!")/2, 250, p);
	        		if (mCurrentMode == GameMode.TimedMode)
	        		{
		        		String str = "Score: " + Long.toString(mScore);
		        		canvas.drawText(str, this.getWidth() / 2 - p.measureText(str)/2, 500, p);
	        		}
	        		p.setTextSize(20);
	        		canvas.drawText(getContext().getString(R.string.references), this.getWidth() / 2 - p.measureText(getContext().getString(R.string.references))/2, this.getHeight() - 20, p);
	        		canvas.drawBitmap(mInfoLink.getGraphic(), mInfoLink.getCoordinates().getX(), mInfoLink.getCoordinates().getY(), null);
	        	}
	        }
	    }

	    /**
	     * Resets the score, lives, bubbles and mode to the menu and starts a new thread. A thread
	     * cannot be started twice, so each call creates one, and any previous thread must already
	     * be stopped.
	     */
	    private void StartGame()
	    {
	    	mGameOver = false;
			mCurrentMode = GameMode.Menu;
			mScore = 0;
			mLives = 10;
			_graphics.clear();
			_thread = new TutorialThread(getHolder(), this);
	    	_thread.setRunning(true);
	        _thread.start();
	    }
	    
	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	    	// Resize the bubble mBackground while your firing up!
	    	mBackground = Bitmap.createScaledBitmap(mBackground, getWidth(), getHeight(), false);
	    	 // Lays out the three mode buttons centred and stacked downward from y = 30, and
	    	 // places the info icon at the top-left corner.
	    	 mGameMode.getCoordinates().setX(this.getWidth() / 2 - mGameMode.getWidth() / 2);
	    	 mGameMode.getCoordinates().setY(30);
			 mToddlerMode.getCoordinates().setX(this.getWidth() / 2 - mToddlerMode.getWidth() / 2);
			 mToddlerMode.getCoordinates().setY( mGameMode.getHeight() + 30 + 20);
			 mInfoLink.getCoordinates().setX(0);
			 mInfoLink.getCoordinates().setY(0);
			 mTimedMode.getCoordinates().setX(this.getWidth() / 2 - mTimedMode.getWidth() / 2);
			 mTimedMode.getCoordinates().setY(mToddlerMode.getCoordinates().getY() + mTimedMode.getHeight() + 20);
			 // The first game loop starts only once the surface exists, so the thread never draws
			 // before it can lock a canvas.
			 StartGame();
	    }

	    /**
	     * Signals the thread to stop and waits until it exits, retrying the join if interrupted.
	     * Callers run on the UI thread, never on the game thread itself.
	     */
	    private void KillCurrentGameThread()
	    {
	    	if (_thread != null)
	    	{
	    		_thread.setRunning(false);
	    		boolean retry = true;
	    		 while (retry) {
	                 try {
	                	 _thread.join();
	                     retry = false;
	                 } catch (InterruptedException e) {
	                 }
	    		 }
	            _thread = null;
		    }
	    }
	    
	    /**
	     * Stops the thread before the surface goes away, so it does not draw onto a released
	     * surface.
	     */
	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	    KillCurrentGameThread();
		}

	    @Override
    	public void surfaceChanged(SurfaceHolder holder, int format, int width,
    	        int height) {
    	}
		
		/**
		 * Adds at most one bubble per call, and only after the delay set by the previous spawn.
		 * Mode and score choose the bubble type, starting speed and next delay. Each bubble starts
		 * at the top with its centre at a random x between 0 and 499 pixels.
		 */
		public void addNew()
		{
			if (_timeToProtected < System.currentTimeMillis())
			{
				// A value from 0 to 9 chooses the bubble type. Toddler mode gives 30% small red,
				// 20% small, 20% large red and 30% large. Other modes give 10% large, 50% tiny and
				// 40% small.
				int tempGen = generator.nextInt(10);
				Bitmap tempBitmap = null;
				Bitmap tempPop = null;
				int startSpeed = 1;
				
				if (mCurrentMode == GameMode.ToddlerMode)
				{
					if (tempGen < 3)
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.smallbubblered);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.redsmallpop);
					}
					else if (tempGen <= 4)
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.smallbubble);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.smallpop);
					}
					else if (tempGen <= 6)
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.largebubblered);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.redlargepop);
					}
					else 
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.largebubble);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.largepop);
					}
					
				}
				else
				{
					if (tempGen < 1)
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.largebubble);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.largepop);
					}
					else if (tempGen <= 5)
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.tinybubble);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.tinypop);
					}
					else
					{
						tempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.smallbubble);
						tempPop = BitmapFactory.decodeResource(getResources(), R.drawable.smallpop);
					}
				}
				GraphicObject object;
				int randomSpeed = generator.nextInt(9) + 1;
				int randomTtp = generator.nextInt(1000);
				// delay in milliseconds before the next bubble may be added
				int ttp = 1000;
				// Toddler mode spawns every 2000 ms at speed 1 until the score reaches 20, then
				// every 1000 ms at speed 2. Timed mode uses a random speed from 1 to 9 and a
				// random delay from 0 to 999 ms.
				if (mCurrentMode == GameMode.ToddlerMode)
				{
					 if (mScore < 20)
					 {
						 ttp = 2000;
					 }
					 else
					 {
						 startSpeed = 2;
					 }
				}
				else if (mCurrentMode == GameMode.TimedMode)
				{
					startSpeed = randomSpeed;
					ttp = randomTtp;
				}
				else
				{
					// Game mode speeds up with the score: below 10 it spawns every 1000 ms at
					// speed 1, and from 150 every 150 ms at speed 9; for example, a score of 60
					// gives 750 ms and speed 4.
					if (mScore >= 10)
					{
						if (mScore < 50)
						{
							ttp = 800;
							startSpeed = 3;
						}
						else if (mScore < 75)
						{
							ttp = 750;
							startSpeed = 4;
						}
						else if (mScore < 100)
						{
							ttp = 500;
							startSpeed = 5;
						}
						else if (mScore < 125)
						{
							ttp = 400;
							startSpeed = 6;
						}
						else if (mScore < 150)
						{
							ttp = 250;
							startSpeed = 7;
						}
						else
						{
							startSpeed = 9;
							ttp = 150;
						}
						
					}	
					
				}
			
				object = new GraphicObject(tempBitmap, tempPop, startSpeed);
				// Subtracting half the width can give a negative x; updatePhysics then mirrors the
				// bubble back inside.
				object.getCoordinates().setX((generator.nextInt(500)) - object.getGraphic().getWidth() / 2);
			    object.getCoordinates().setY(0);	
			    _graphics.add(object);
				_timeToProtected = System.currentTimeMillis() + ttp;
			}
		}
	}

	/**
	 * Game loop thread: it advances the panel at a fixed tick rate and draws once per outer pass,
	 * until stopped or until the game ends.
	 */
	class TutorialThread extends Thread {
		private int TICKS_PER_SECOND = 50;
		/**
		 * 50 ticks per second gives one tick every 20 ms.
		 */
		private int SKIP_TICKS = 1000 / TICKS_PER_SECOND;

		/**
		 * At most 10 catch-up updates run before a frame is drawn, so drawing is not starved when
		 * updates fall behind.
		 */
		private int MAX_FRAMESKIP = 10;

		/* this is the instance of the surface holder. */
		private SurfaceHolder _surfaceHolder;

		/* its a handler to the outer class(panel). */
		private Panel _panel;

		/* this boolean tells us if the game is running. */
		private boolean _run = false;

		public TutorialThread(SurfaceHolder surfaceHolder, Panel panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		/*
		 * this is the necessary method to stop the thread so
		 * that we don't get errors.
		 */
		public void setRunning(boolean run) {
			// Only read at the top of each outer pass, so a stop takes effect after the current
			// frame.
			_run = run;
		}

		public SurfaceHolder getSurfaceHolder() {
			return _surfaceHolder;
		}

		/**
		 * Each pass runs every tick whose time has come, up to 10, then draws a frame. Scheduling
		 * advances by fixed 20 ms steps rather than from the current time, so a thread that falls
		 * behind catches up over later passes. A pass with no due ticks still draws.
		 */
		@Override
		public void run() {
			Canvas c;

			// Uptime does not jump when the wall clock is changed, so tick scheduling is
			// unaffected by clock changes.
			long next_game_tick = SystemClock.uptimeMillis();

			while (_run && !_panel.mGameOver) {
				int ticks = 0;

				/*
				 * update game state 
				 * calculcate how many ticks are the next one 
				 * should happen at
				 * we allow 10 frames to be skipped (MAX_FRAMESKIP) 
				 * if  SystemClock.uptimeMillis() continues to return
				 * a time higher than next_game_tick - 
				 * then the physics will be updated but  not the graphics
				 */

				while (SystemClock.uptimeMillis() > next_game_tick
						&& ticks < MAX_FRAMESKIP && !_panel.mGameOver) {
					//don't add graphics if you're on the main menu or done
					synchronized (_surfaceHolder) {
						if (_panel.mCurrentMode != GameMode.Menu) {
							_panel.addNew();
							_panel.updatePhysics();
						}
					}
					// The tick schedule advances by one step per update, whether or not the menu
					// is showing.
					next_game_tick += SKIP_TICKS;
					ticks++;
				}

				/* draw the graphics */

				c = null;

				try {
					// May return null if the surface is not ready; onDraw ignores a null canvas.
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						// Drawing holds the same lock as updates and touch pops, so a frame never
						// shows a half-updated bubble list.
						_panel.onDraw(c);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						// Posting in finally releases the canvas even if drawing throws; otherwise
						// the surface would stay locked.
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}
}
