/*
 * Builds, edits, saves and loads pipeline puzzles on a cross-shaped unfolded cube net that is
 * DIM*3 cells wide and DIM*4 tall; only cells in the middle column band or the second row band
 * belong to the six faces. The Random button reads the text fields into a new PuzzleEngineEx and
 * starts LongOperation, which repeats engine attempts on a background thread and then gives the
 * engine's order list to the activity as list. A tap on a new cell of the image selects it, and a
 * second tap on the same cell either cuts the selected pipeline back or grows it through Add; the
 * on and used grids decide which branch applies. Save writes list as one line of x y pairs per
 * pipeline, and Load reads it back and takes DIM from the first character of the file name. The
 * fields list, on, used, DIM, ID and puzzleEngine are shared by every handler, so each new,
 * generated or loaded map rebuilds the grids before redrawing through BitmapDrawer.
 */
package dalrenia.pipelinesthreed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

public class DebugActivity extends Activity {
	
	/**
	 * Runs generation attempts off the UI thread with the activity's puzzleEngine and then moves
	 * the result into the activity's list and grids. barProgressDialog is created in onPreExecute,
	 * which AsyncTask runs before doInBackground, so both later steps can use it.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog barProgressDialog; 

		 @Override
	    protected String doInBackground(String... params) {  
		 
			// counter is tested before each attempt starts, so with MAX_TRIES at 10000 at most
			// 9999 attempts run. When the limit is reached the engine's order still holds the last
			// attempt. Success and giving up both return "Executed", so onPostExecute cannot tell
			// them apart by its argument.
			int counter = 0;
			while (true)
		    {				
				counter++;
				
				barProgressDialog.setProgress(counter);
				
				if (counter == MAX_TRIES )
					return "Executed"; 
					
		           
			       // Each attempt starts from fresh grids: reset puts next at 4 and used at 0 on
			       // every net cell and BLOCKED elsewhere, and order.clear drops the previous
			       // attempt's pipelines.
			       puzzleEngine.reset();
					
			       puzzleEngine.order.clear();
			       
			       // kill records that some path came out shorter than 3 cells. The attempt still
			       // runs until the net is covered, but it can no longer be accepted.
			       boolean kill = false;
			       
					while (true) //Iterate each pipeline
					{					
						// Path IDs start at 1 because used keeps 0 for free cells and -1 for
						// blocked ones. A rejected short path is not added to order, so the next
						// path reuses its ID.
						int ID = puzzleEngine.order.size() + 1;
						
						puzzleEngine.currentPath.clear();		//Current pipeline path
						
						puzzleEngine.setMaxRan();
						
						// null means no cell with used 0 is left, so the whole net is covered by
						// paths at this point.
						Point start = puzzleEngine.getRanStartLowest(); //The lowest free neighbors randomly selected
						
						if (start == null) //No more starts
						{
							if (kill == false)
							{
								// An attempt is accepted only when no path was killed and both
								// checkMap and extraChecks pass; any other outcome breaks out and
								// starts a new attempt.
								if (puzzleEngine.checkMap())
								{
									if (puzzleEngine.extraChecks() == true)
										return "Executed";
								}
							}
							break;
						}
						
						//Iterate path
						do
						{
							// Each call appends and marks the cell it is given and returns the
							// next cell, or null when the path cannot go on.
							start = puzzleEngine.iteratePath(start, ID);
						}while (start != null);
						
						int size = puzzleEngine.currentPath.size();
						// A path under 3 cells stays on the grid with its used marks but is not
						// stored in order.
						if (size < 3)
						{
							kill = true;
							continue;
						}

						if (puzzleEngine.currentPath.size() > 0) //Successful path colouring
						{
							// A new list is needed because currentPath is cleared and reused for
							// the next path.
							ArrayList<Point> to_add_order = new ArrayList<Point>();
							for (int i = 0; i < size; i++)
								to_add_order.add(new Point(puzzleEngine.currentPath.get(i).x,
										puzzleEngine.currentPath.get(i).y));	
							puzzleEngine.order.add(to_add_order);
						}								
					}
		    }
		}

		 @Override
	    protected void onPostExecute(String result) { 
			barProgressDialog.dismiss();
			
		    // Shows how many pipelines the final attempt produced.
		    Toast.makeText(DebugActivity.this, String.valueOf( puzzleEngine.order.size() ), Toast.LENGTH_SHORT).show();
			
			// list now refers to the engine's own order object, so later touch edits change order
			// too.
			list = puzzleEngine.order;				
			// The first argument is the pixel size of a cell, the screen width over DIM*3 columns
			// with integer division, e.g. 1080 / 6 = 180 for DIM 2.
			Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, null);
			img.setImageBitmap(bitmap); 
			
			
			
			 // Rebuilds the grids for the generated map: on marks the net. used is set to true on
			 // every cell, so a second tap on any generated cell goes to the delete branch of the
			 // touch handler instead of Add.
			 on = new boolean[(DIM * 3)][(DIM * 4)];
			 used = new boolean[(DIM * 3)][(DIM * 4)];
			 
				int tw = DIM * 3;
				int th = DIM * 4;
				
			for (int x = 0; x < tw; x++)
				for (int y = 0; y < th; y++)
				{
					if ( 
						   (x >= DIM && x <= DIM * 2 - 1)
						|| (y >= DIM && y <= DIM * 2 - 1)
						)
					{
						on[x][y] = true;
						used[x][y] = true;
					}
					else
						{ on[x][y] = false; used[x][y] = true; }
				}		    
		}
	 

		@Override
	    protected void onPreExecute() {
	        // Its maximum is MAX_TRIES, so the progress shown is the attempt number.
	        barProgressDialog = new ProgressDialog(DebugActivity.this);

	        barProgressDialog.setTitle("Building puzzle ...");
	        barProgressDialog.setMessage("Puzzles rejected:");
	        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        barProgressDialog.setProgress(0);
	        barProgressDialog.setMax(MAX_TRIES);
	        barProgressDialog.show();
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) 
	    {
	    }
	}
	
    /**
     * Upper bound on generation attempts and the maximum of the progress bar.
     */
    private static final int MAX_TRIES = 10000;
	
	Button newMapButton;
    Button load;
    Button save;
    Button ran;
    
    /**
     * on is true only for net cells and filters touches. used decides whether a repeat tap deletes
     * or adds: it is true for cells placed by Add, false after newMap or a delete, and true on
     * every cell after generation or loading.
     */
    boolean[][] on;
    boolean[][] used;
    
    /**
     * Index into list of the pipeline being edited. It can point past the end, and then Add opens
     * a new pipeline.
     */
    int ID = 1;
    /**
     * Last selected cell; a tap only edits when it hits this same cell again.
     */
    Point LAST = new Point();
    
    EditText numedit;
    EditText max;
    EditText corner;
    EditText dev;
    
    /**
     * Cells along one cube edge; the grids are DIM*3 by DIM*4.
     */
    int DIM = 2;

    /**
     * Each inner list is one pipeline as an ordered run of cells.
     */
    ArrayList<ArrayList<Point>> list = new ArrayList<ArrayList<Point>>();
    

    BitmapDrawer bitmapDrawer;
    ImageView img;
    
    PuzzleEngineEx puzzleEngine;
    
    /**
     * Replaced by the display width in onCreate and used to size cells.
     */
    int w = 400;
    
    ProgressDialog progress;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window calls come before setContentView, because a window feature has to be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//will hide the title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.fragment_main);
		
        progress = new ProgressDialog(this);
        progress.setTitle("Creating puzzle");
        progress.setMessage("Wait while loading...");
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        w = size.x;  
		
		numedit = findViewById(R.id.number);
		// These defaults are read by newMap and newRandomMap: number is DIM, max becomes the
		// engine's mean path length, and corner and dev are percentages that are later divided by
		// 100.
		numedit.setText( String.valueOf(DIM) );
		
		corner = findViewById(R.id.corner);
		corner.setText( String.valueOf(80) );
		
		max = findViewById(R.id.max);
		max.setText( String.valueOf(5) );
		
		
		dev = findViewById(R.id.dev);
		dev.setText( String.valueOf(33) );

		//Create a new puzzle engine
		puzzleEngine = new PuzzleEngineEx(DIM, 0);
		
		//Initialize bitmap class
		bitmapDrawer = new BitmapDrawer(this, w);
		
		img = findViewById(R.id.image);     
		img.setOnTouchListener(new View.OnTouchListener() {
	        @SuppressLint("ClickableViewAccessibility")
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	            if (event.getAction() == MotionEvent.ACTION_DOWN) 
	            { 	
	            	// Converts the touch to a cell: the view width holds 3*DIM columns and its
	            	// height 4*DIM rows. For example, with width 1080 and DIM 2 each column is 180
	            	// px wide, so a touch 400 px right of the view's left edge lands in column 2.
	            	int x = (int) ( (event.getRawX() - img.getLeft()) / ( img.getWidth() / (3.f * DIM) ) ); 
	        		int y = (int) ( (event.getRawY() - img.getTop() ) / ( img.getHeight() / (4.f * DIM) ) );
	            	
	            	//Ignore portion of 3D map
	            	if (on[x][y] == false)
	            		return false;
	            	
	            	
	            	// A tap on a different cell only selects it: it stores LAST, makes the
	            	// pipeline that holds the cell the current ID, redraws with the cell's
	            	// neighbours, and returns without editing.
	            	if (LAST.x != x || LAST.y != y)
	            	{  
	            		LAST = new Point(x, y);
	            		
	            		//Update ID
	            		
	            		int size = list.size();
	            		
	            		// The break leaves only the inner loop, so a later pipeline holding the
	            		// same cell would win. If no pipeline holds the cell, ID keeps its value.
	            		for (int i = 0; i < size; i++)
	            		{
	            			int sub = list.get(i).size();	            			
	            			for (int j = 0; j < sub; j++)
	            			{
	            				Point p = list.get(i).get(j);
	            				
	            				if (p.x == x && p.y == y)
	            				{
	            					ID = i;
	            					break;
	            				}
	            			}
	            		}
	            		
	            		Point[] t = puzzleEngine.getNeighbours(x, y);			
	            			            		
	    				Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, t);
	    				img.setImageBitmap(bitmap);
	    				return false;	            			
	            	}
	            	
	            	//Delete pipe
	            	if (used[x][y])
	            	{
	            		boolean broken = false;

	            		int size = list.size();
	            		
	            		for (int i = 0; i < size; i++)
	            		{
	            			int sub = list.get(i).size();
	            			for (int j = 0; j < sub; j++)
	            			{
	            				Point p = list.get(i).get(j);
	            				
	            				if (p.x == x && p.y == y)
	            				{
	            					if (i != ID)
	            					{
	            						Point[] t = puzzleEngine.getNeighbours(x, y);
	            						Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, t);
	 	                    			img.setImageBitmap(bitmap);
	            						
	            						
	            						broken = true;
	            						break;
	            					}
	            					
	            					Point p_;
	            					
	            					//Delete later points
	            					for (int k = sub - 1; k >= j; k--)
	            					{
	            						p_= list.get(i).get(k);
	            						
	            						used[p_.x][p_.y] = false;
	            						
	            						list.get(i).remove(k);
	            					}

	            					// Dropping an emptied pipeline shifts every later pipeline's
	            					// index down by one.
	            					if (list.get(i).size() == 0)
	            						list.remove(i);
	                    			
	            					Point[] t = puzzleEngine.getNeighbours(x, y);
	                    			Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, t);
	                    			img.setImageBitmap(bitmap);                    			
	                    			broken = true;
	                    			break;
	            				}
	            			}
	            			if (broken)
	            				break;
	            		}              		
	            		return false;
	            	}
	            		
	            	// A repeat tap on an unused cell tries to extend pipeline ID. If Add refuses,
	            	// ID moves to the next index, and once that index passes the end of list the
	            	// next Add opens a new pipeline.
	            	if (Add(x, y) == true)
	            	{	
	            		Point[] t = puzzleEngine.getNeighbours(x, y);
	            		Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, t);
	                    img.setImageBitmap(bitmap);	            		
	            	}	            		
	            	else
	            		ID++;
	            }

	            return false;
	        }        
	    });
		
	    newMapButton = findViewById(R.id.drawer);
	    // Asks before acting because newMap clears list.
	    newMapButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						DebugActivity.this);
 
					alertDialogBuilder.setMessage("Create new map?")
							.setCancelable(false)
							.setPositiveButton("OK",
							  new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog,int id) {
							    	newMap();
									dialog.cancel();
							    }
							  })
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog,int id)
							    {
							    	dialog.cancel();
							    }
							});
							
						AlertDialog alertDialog = alertDialogBuilder.create();
	 
						// show it
						alertDialog.show();  	            
	        }
	    }); 
	    
	    ran = findViewById(R.id.random);
	    // Asks first; the dialog closes before newRandomMap opens its progress dialog.
	    ran.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						DebugActivity.this);
 
					alertDialogBuilder.setMessage("Create new random map?")
							.setCancelable(false)
							.setPositiveButton("OK",
							  new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
									
									newRandomMap();
									
							    }
							  })
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog,int id)
							    {
							    	dialog.cancel();
							    }
							});
							
						AlertDialog alertDialog = alertDialogBuilder.create();
	 
						// show it
						alertDialog.show();  	            
	        }
	    }); 
	    
	    save = findViewById(R.id.save);
	    save.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View arg0) {
	        	
	    		LayoutInflater li = LayoutInflater.from(DebugActivity.this);
	    		View promptsView = li.inflate(R.layout.prompt, null);

	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				DebugActivity.this);

	    		alertDialogBuilder.setView(promptsView);

	    		final EditText userInput = promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		String path = Environment.getExternalStorageDirectory().toString();
	    		
	    		// Suggests a name that starts with DIM, e.g. 2.lvl in the storage directory; the
	    		// load handler reads the dimension back from that first character.
	    		userInput.setText(path + "/" + String.valueOf(DIM) + ".lvl");

	    		// set dialog message
	    		alertDialogBuilder
	    			.setCancelable(false)
	    			.setPositiveButton("OK",
	    			  new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog,int id) {
	    			    	
	    					String sf = userInput.getText().toString();
	    					SaveFile(sf, list, 0);	    			    	
	    								    			    	
	    			    }
	    			  })
	    			.setNegativeButton("Cancel",
	    			  new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog,int id) {
	    				dialog.cancel();
	    			    }
	    			  });
	    			
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();      	            
	        }
	    });
	    
	    load = findViewById(R.id.load);
	    load.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View arg0) {
				
	    		LayoutInflater li = LayoutInflater.from(DebugActivity.this);
	    		View promptsView = li.inflate(R.layout.prompt, null);

	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				DebugActivity.this);

	    		alertDialogBuilder.setView(promptsView);

	    		final EditText userInput = promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		String path = Environment.getExternalStorageDirectory().toString();
	    		
	    		userInput.setText(path + "/" + String.valueOf(DIM) + ".lvl");

	    		// set dialog message
	    		alertDialogBuilder
	    			.setCancelable(false)
	    			.setPositiveButton("OK",
	    			  new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog,int id) {
	    			    	
		    				String sf = userInput.getText().toString();
		    				
		    				// LoadFile shows its own message and returns null on failure, so the
		    				// current map stays as it is.
		    				ArrayList<ArrayList<Point>> loaded = LoadFile(sf);
		    				
		    				if (loaded == null)
		    					return;
		    				// list is replaced before the dimension is parsed, so a name that
		    				// fails to parse still leaves the loaded pipelines in place with the
		    				// old grids and engine.
		    				list = loaded;
	    			    	
		    				String ext = Environment.getExternalStorageDirectory().toString() + "/";
		    				
		    				// Strips the storage directory and reads the first remaining character
		    				// as DIM, so only one-digit sizes are recognised: .../3.lvl gives 3,
		    				// while a file outside that directory keeps its leading slash and
		    				// fails to parse.
		    				String lvl = sf.replace(ext, "");
			    			
			    			try
			    			{
			    				DIM = Integer.parseInt(lvl.substring(0, 1));
			    				// The touch handler uses the engine only for neighbour lookups,
			    				// which need its N to match DIM.
			    				puzzleEngine = new PuzzleEngineEx(DIM, 0);

								on = new boolean[(DIM * 3)][(DIM * 4)];
								used = new boolean[(DIM * 3)][(DIM * 4)];
								
								int tw = DIM * 3;
								int th = DIM * 4;
								
								for (int x = 0; x < tw; x++)
									for (int y = 0; y < th; y++)
									{
										// Every cell starts as used, as after generation, so taps
										// on loaded pipes delete rather than add.
										used[x][y] = true;
										if ( 
											   (x >= DIM && x <= DIM * 2 - 1)
											|| (y >= DIM && y <= DIM * 2 - 1)
											)
											on[x][y] = true;	
										else
											on[x][y] = false;	
									}	    	
				
								Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, list, null);
								img.setImageBitmap(bitmap);
			    			}
			    			catch (NumberFormatException e)
			    			{
			    		        Toast.makeText(DebugActivity.this, "Unable to parse dimensions", Toast.LENGTH_SHORT).show();
			    			} 	    			    	
	    			    }
	    			  })
	    			.setNegativeButton("Cancel",
	    			  new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog,int id) {
	    				dialog.cancel();
	    			    }
	    			  });
	    			
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();    	            
	        }
	    }); 	    
	    
	}
	
    /**
     * Starts an empty editable map with the size typed in numedit. A bad number shows a toast and
     * changes nothing, because the parse comes before list.clear.
     */
    private void newMap()
    {
		try
		{   
            DIM = Integer.parseInt( numedit.getEditableText().toString() );
		}
		catch (NumberFormatException e)
		{
	        Toast.makeText(DebugActivity.this, "Invalid dimensions", Toast.LENGTH_SHORT).show();
	        return;
		}
		list.clear();
		
		puzzleEngine = new PuzzleEngineEx(DIM, 0);
		
		on = new boolean[(DIM * 3)][(DIM * 4)];
		
		int tw = DIM * 3;
		int th = DIM * 4;
		
		final int N = DIM;
		
		for (int x = 0; x < tw; x++)
			for (int y = 0; y < th; y++)
			{
				if ( 
					   (x >= N && x <= N * 2 - 1)
					|| (y >= N && y <= N * 2 - 1)
					)
					on[x][y] = true;	
				else
					on[x][y] = false;	
			}
		
		// A fresh all-false used grid, so Add can place any cell.
		used = new boolean[(DIM * 3)][(DIM * 4)];
		
		// null pipelines draw the bare net.
		Bitmap bitmap = bitmapDrawer.getMap(w / (DIM * 3), DIM, null, null);
        img.setImageBitmap(bitmap);
    }
    
    private void newRandomMap()
    {
		try
		{   
			list.clear();
			
			// The list is cleared before parsing, so a bad field still empties the current map.
			// DIM and the engine change only once every field parses, so the grids keep their size.
			final int dim = Integer.parseInt( numedit.getEditableText().toString() );
											
			//Create a new puzzle engine with specified parameter
			final PuzzleEngineEx engine = new PuzzleEngineEx(dim, 0);			
			
			// The text values become engine settings, e.g. corner 80 becomes a corner chance of
			// 0.8 and dev 33 a deviation factor of 0.33.
			engine.setMean( Integer.parseInt( max.getEditableText().toString() ) );
			engine.setCornerChance( Integer.parseInt( corner.getEditableText().toString() ) / 100.f );
			engine.setDevFac( Integer.parseInt( dev.getEditableText().toString() ) / 100.f );
			DIM = dim;
			puzzleEngine = engine;
		}
		catch (NumberFormatException e)
		{
	        Toast.makeText(DebugActivity.this, "Invalid dimensions", Toast.LENGTH_SHORT).show();
	        return;
		}
		
		puzzleEngine.reset();
				
        // The map is drawn later, in LongOperation's onPostExecute.
        new LongOperation().execute("");
    }    
    
	/**
	 * Adds cell (x, y) to pipeline ID, marks it used and returns true, or returns false. When ID
	 * is past the last index a new pipeline is opened and ID is set to its index; for example,
	 * with 2 pipelines and ID 2 the cell starts pipeline 2. An empty pipeline takes the cell
	 * directly. Only an extension checks used, and the cell must also be one of the four
	 * neighbours of the pipeline's last cell, across net edges included.
	 */
	private boolean Add(int x, int y)
	{
		int size = list.size();
		
		//Create a new pipeline
		if (size - 1 < ID)
		{
			list.add( new ArrayList<Point>() );
			ID = list.size() - 1;
			list.get(ID).add(new Point(x, y));
			used[x][y] = true;
			return true;
		}
		else
		{			
			int sub = list.get(ID).size();

			//First pipe in pipeline 
			if (sub == 0)
			{
				list.get(ID).add(new Point(x, y));
				used[x][y] = true;
				return true;
			}
			
			//Extend
			Point lp = list.get(ID).get(sub - 1);
			
			Point[] t = puzzleEngine.getNeighbours(lp.x, lp.y);
			
			for (int i = 0; i < 4; i++)
			{
				//Extension possible
				if (used[x][y] == false && t[i].x == x && t[i].y == y)
				{
					list.get(ID).add(new Point(x, y));
					used[x][y] = true;
					return true;						
				}
			}
		}
		return false;
	}
	
	/**
	 * Writes one line per pipeline of x y pairs, each followed by a space; cells (2,0) and (3,0)
	 * give "2 0 3 0 ". FileWriter replaces any existing file. An empty pipeline gives an empty
	 * line, which LoadFile skips, so that pipeline is not restored. A write failure shows a toast
	 * and does not throw.
	 */
	private void SaveFile(String sf, ArrayList<ArrayList<Point>> list, int d)
	{
		ArrayList<String> l = new ArrayList<String>();
	
		int size = list.size();
		
		for (int i = 0; i < size; i++)
		{
			String s = "";
			int sub = list.get(i).size();
			for (int j = 0; j < sub; j++)
			{
				Point p = list.get(i).get(j);
				s += String.valueOf(p.x) + " " + String.valueOf(p.y) + " ";
			}
			l.add(s);
		}
    	
    	File file = new File(sf);
    	
    	
    	
        try {
			PrintWriter out = new PrintWriter(new FileWriter(file));

			size = l.size();
			
			for (int i = 0; i < size; i++)
				out.println(l.get(i));
			
			out.close();
			
	        Toast.makeText(DebugActivity.this, "Save complete", Toast.LENGTH_SHORT).show();
			
		} catch (IOException e) {
			e.printStackTrace();
	        Toast.makeText(DebugActivity.this, "Unable to save file", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads SaveFile's format into a new list of pipelines, or shows a toast and returns null on
	 * an I/O or number error. split drops the empty string that the final space leaves, and
	 * nums.length / 2 pairs are read, so an odd leftover number is ignored.
	 */
	private ArrayList<ArrayList<Point>> LoadFile(String sf)
	{
		try
		{
			File file = new File(sf);
	    	ArrayList<String> l = new ArrayList<String>();
			
	    	BufferedReader br = new BufferedReader(new FileReader(file)); 
	    	
	    	for (String line; (line = br.readLine()) != null;) {
	        	if (line.equals("") == false)
	    			l.add(line);
	    	}
	    	
	    	br.close();
	    	
	    	ArrayList<ArrayList<Point>> res = new ArrayList<ArrayList<Point>>(); 
	    	
	    	int lines = l.size();
	    	
	    	for (int i = 0; i < lines; i++)
	    	{
	    		String line = l.get(i);
	    		
	    		String[] nums = line.split(" ");
	    		
	    		int num_size = nums.length / 2;
	    		
	    		ArrayList<Point> ps = new ArrayList<Point>();
	    		for (int j = 0; j < num_size; j++)
	    			ps.add( new Point( Integer.parseInt(nums[j * 2]), Integer.parseInt(nums[j * 2 + 1])));
	    		
	    		res.add(ps);
	    	}

	    	// These grids are built from the DIM in force before the load; the load handler then
	    	// rebuilds them with the DIM parsed from the file name.
	    	int tw = DIM * 3;
	    	int th = DIM * 4;
			
			on = new boolean[tw][th];
			used = new boolean[tw][th];
			
			for (int x = 0; x < tw; x++)
				for (int y = 0; y < th; y++)
					if ( ( (x >= DIM && x <= DIM * 2 - 1) || (y >= DIM && y <= DIM * 2 - 1) ) )
						{ on[x][y] = true; used[x][y] = true; }
					else
						{ on[x][y] = false; used[x][y] = true; }
			
	        Toast.makeText(DebugActivity.this, "Load complete", Toast.LENGTH_SHORT).show();
			
			return res;
	        
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
	        Toast.makeText(DebugActivity.this, "Unable to load file", Toast.LENGTH_SHORT).show();
	        
	        return null;
		}
	}
	
	/**
	 * Holds the generation and play state for one edge length N. Generation writes path IDs into
	 * used and pipelines into order. pipes, user, user_used and start_points hold piece codes and
	 * the player's own paths. A piece code is pipeline * 100 + direction * 10 + kind, where kind 1
	 * is an end piece, 2 straight, 3 a turn, 4 the open end of a player path, and 5 an end marker.
	 */
	class PuzzleEngineEx
	{
		private static final int BLOCKED = -1;	
		/**
		 * Marks player-map cells that are not ends. Its last digit is 5, the same as an end
		 * marker, so a test for id % 10 == 5 must also rule it out, as setStartPoints does.
		 */
		public static final int NON_PIPE = 45;
		
		private float corner_chance;
		
	/**
	 * pipes holds piece codes. used holds 0 for free cells, BLOCKED off the net, or a path ID
	 * during generation. next starts at 4 on the net and is lowered each time a neighbour becomes
	 * a path cell.
	 */
	public int pipes[][];
	public int used[][];
	public int next[][]; 
		

	/**
	 * Direction index, 0 up, 1 right, 2 down, 3 left, of the last random step; getRan treats -1 as
	 * having no previous direction.
	 */
	int pos_next;
	
	
	public int used_count;

	
		/**
		 * DEV_FAC and MEAN feed setMaxRan, which draws MAX, the length limit for the path being
		 * grown.
		 */
		private float DEV_FAC = 0.33f;
		private int MAX = 8;

		ArrayList<ArrayList<Point>> order = new ArrayList<ArrayList<Point>>();		//NEW PUZZLE
		ArrayList<Point> currentPath = new ArrayList<Point>();
		
		ArrayList<ArrayList<Point>> start_points = new ArrayList<ArrayList<Point>>();	//Starts and end points of the pipelines
	 	/**
	 	 * true off the net and on cells the player has put into a path.
	 	 */
	 	public boolean[][] user_used;
		
	 	ArrayList<ArrayList<Point>> user = new ArrayList<ArrayList<Point>>();	//USERS PUZZLE
		
		Random ran = new Random();
		
		/**
		 * N is the edge length, MEAN the base path length (2N by default), and MW and MH the grid
		 * size of 3N by 4N.
		 */
		final int N;
		private int MEAN;
		final int MW;
		final int MH;
		
		private int LEVEL;
		
		/**
		 * Sets the defaults and builds fresh grids. setLevel only knows levels 0 to 2, so for any
		 * other level corner_chance stays at 0.
		 */
		public PuzzleEngineEx(int size, int level)
		{
			N = size;
			MEAN = N * 2;
			
			MW = N * 3;
			MH = N * 4;
			
			LEVEL = level;
			setLevel(level);
			
			
			reset();
		}
		
		public void setDevFac(float fac)
		{
			DEV_FAC = fac;
		}
		
		public void setMean(int m)
		{
			MEAN = m;
		}
		
		public void setCornerChance(float p)
		{
			corner_chance = p;
		}
		
		/**
		 * Uses list itself as order, not a copy, and then builds the player map with prepare,
		 * which works from the current codes in pipes rather than from order.
		 */
		public void loadLevel(ArrayList<ArrayList<Point>> list)
		{
			order = list; //Loads the map
			prepare();
		}
		
		public void setLevel(int level)
		{
			switch(level)
			{
				case 0:
					corner_chance = 0.8f;
					break;
				case 1:
					corner_chance = 0.75f;
					break;
				case 2:
					corner_chance = 0.6f;
					break;
			}
		}
		
		/**
		 * dev is DEV_FAC times N. The random part spans (int)(MEAN + dev) - (int)(MEAN - dev) + 1
		 * values and is added to MEAN, and then LEVEL is added. For example, MEAN 5, DEV_FAC 0.33
		 * and N 2 give dev 0.66, lowest 4 and highest 5, so MAX is 5 or 6 at level 0.
		 */
		void setMaxRan()
		{
			final int med = MEAN;
			final float dev = DEV_FAC * N;
			final int lowest = (int) (med - dev);
			final int highest = (int) (med + dev);
			
			MAX = MEAN + ran.nextInt( highest - lowest + 1);
			
			MAX += LEVEL;
		}
		
		/**
		 * MW * MH / 2 equals the 6N² net cells, and only net cells can be free, so the result is
		 * the number of net cells in player paths; for N 2 with 5 free cells that is 24 - 5 = 19.
		 */
		public int getUsedCount()
		{
			int count = 0;
			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
					if (user_used[x][y] == false)
						count++;
			return MW * MH / 2 - count;
		}
		
		
		/**
		 * Turns net cell (x, y) into {x, y, z, face}, cube coordinates from 0 to N-1 with one of
		 * them fixed at 0 or N-1 for the face, or null for cells off the net. For example, with N
		 * 2, (3,1) gives {0, 1, 1, 1}, and map(0, 1, 1, 1) returns (3,1) again.
		 */
		public int[] inverseMap(int x, int y)
		{
			int[] res = new int[4];
			
			int x_ = getSideX(x, y);
			int y_ = getSideY(x, y);
			
			int x_r = x % N;
			int y_r = y % N;
			
			//left column
			if (x_ == 0)
			{
				if (y_ == 1)
				{
					res[0] = y_r;
					res[1] = 0;
					
					res[2] = x_r;
					res[3] = 5;
				}
				else //n/a
					return null;
				
			}
			//middle column
			else if (x_ == 1)
			{
				if (y_ == 0)
				{
					res[0] = 0;
					res[1] = x_r;
					
					res[2] = y_r;
					res[3] = 1;
				}
				else if (y_ == 1)
				{
					res[0] = y_r;
					res[1] = x_r;
					
					res[2] = N - 1;
					res[3] = 0;
				}
				else if (y_ == 2)
				{
					res[0] = N - 1;
					res[1] = x_r;
					
					res[2] = N - 1 - y_r;
					res[3] = 3;
				}
				else
				{
					res[0] = N - 1 - y_r;
					res[1] = x_r;
					
					res[2] = 0;
					res[3] = 2;
				}				
			}
			//right column
			else
			{
				if (y_ == 1)
				{
					res[0] = y_r;
					res[1] = N - 1;
					
					res[2] = N - 1 - x_r;
					res[3] = 4;
				}
				else //n/a
					return null; 
			}
			
			return res;
		}
		
		/**
		 * Which N-wide column band, 0 to 2, holds x.
		 */
		private int getSideX(int x, int y)
		{
			return ( x < N ? 0 : ( x < N * 2 ? 1 : 2) );
		
		}
		
		/**
		 * Which N-wide row band, 0 to 3, holds y.
		 */
		private int getSideY(int x, int y)
		{
			return ( y < N ? 0 : ( y < N * 2 ? 1 : ( y < N * 3 ? 2 : 3) ));
		}
		
		/**
		 * Places cube coordinates on a face back onto the net, undoing inverseMap; for example,
		 * face 4 with N 2 sends (0, 1, 0) to (5, 2). An unknown face returns null.
		 */
		public Point map(int x, int y, int z, int face)
		{
			Point res = null;
			switch (face)
			{
				case 0:
					res = new Point(N + y, N + x);
					break;
					
				case 1:
					res = new Point(N + y, z);
					break;
					
				case 2:
					res = new Point(N + y, N * 4 - 1 - x);
					break;
					
				case 3:
					res = new Point(N + y, N * 3 - 1 - z);
					break;
					
				case 4:
					res = new Point(N * 3 - 1 - z, N + x);
					break;
					
				case 5:
					res = new Point(z, N + x);
					break;
			}
			return res;
		}
	
		//Store the start and end points of pipe lines
		public void setStartPoints(int in)
		{			
			start_points.clear();
			
			// With in at -1 the lists are sized from order; otherwise in lists are made, and every
			// code's pipeline index id / 100 must be below that count. Cells are scanned with y
			// varying fastest, so each list holds its two ends in that order.
			int pipe_count = (in == -1 ? order.size() : in);
			
			for (int i = 0; i < pipe_count; i++)
				start_points.add(new ArrayList<Point>());
			
			for (int x = 0; x < N * 3; x++)
				for (int y = 0; y < N * 4; y++)
				{
					//Store start and end points
					int id = pipes[x][y];
					int rot = id % 10;
					// rot is the kind digit. Both end pieces and markers count, and NON_PIPE is
					// ruled out because it also ends in 5.
					if ( id != NON_PIPE && (rot == 5 || rot == 1))
					{
						int index = id / 100;
						start_points.get(index).add( new Point(x, y) );
					}
				}
		}
		
		/**
		 * Allocates fresh grids with pipes all zero. Net cells get next 4, used 0 and user_used
		 * false; every other cell is BLOCKED and has user_used set to true, so neither generation
		 * nor the player can enter it.
		 */
		public void reset()
		{
			pipes = new int[N * 3][N * 4];
			used = new int[N * 3][N * 4];
			
			user_used = new boolean[N * 3][N * 4];
			
			next = new int[N * 3][N * 4];
			
			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
				{
					if ( ( (x >= N && x <= N * 2 - 1) || (y >= N && y <= N * 2 - 1) ) )
					{
						next[x][y] = 4;
						used[x][y] = 0;
						
						user_used[x][y] = false;
					}
					else
					{
						next[x][y] = 0;
						used[x][y] = BLOCKED;
						
						
						user_used[x][y] = true;
					}
				}
		}
		
		//Set all pipes using order
		
		public void setAllPipes()
		{
			int size = order.size();
			
			for (int i = 0; i < size; i++)
				setPipes(i);
		}
		
		/**
		 * Runs up to max attempts. Returns true as soon as one attempt is accepted; otherwise
		 * returns false and order keeps the last attempt.
		 */
		public boolean makePath(int max, boolean extensive)
		{
			int counter = 0;
			// counter++ != max runs exactly max attempts for a positive max and none for 0.
			while (counter++ != max)
		    {
			   reset();
				order.clear();
			       
			       boolean kill = false;
			       
					while (true) //Iterate each pipeline
					{					
						int ID = order.size() + 1;
						
						currentPath.clear();		//Current pipeline path
						
						setMaxRan();
						
						Point start = getRanStartLowest(); //The lowest free neighbors randomly selected
						
						if (start == null) //No more starts
						{
							// With extensive set, an attempt must also pass extraChecks.
							if (kill == false && checkMap() && (extensive == false || extraChecks()))
								return true;
							
							break;
						}
						
						//Iterate path
						pos_next = -1;
						do
						{
							start = iteratePath(start, ID);
						}while (start != null);
						
						int size = currentPath.size();
						if (size < 3)
						{
							kill = true;
							continue;
						}

						if (currentPath.size() > 0) //Successful path colouring
						{
							ArrayList<Point> to_add_order = new ArrayList<Point>();
							for (int i = 0; i < size; i++)
								to_add_order.add(new Point(currentPath.get(i).x,
										currentPath.get(i).y));	
							order.add(to_add_order);
						}								
					}
		    }
			return false;
		}
		
		/**
		 * Counts cells the player has not yet placed; off-net cells never count because reset
		 * marks them true.
		 */
		public int CountSolved()
		{
			int res = 0;
			
			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
					if (user_used[x][y] == false)
						res++;
 			return res;
		}
		/**
		 * Writes the codes of order pipeline pipeline_id into pipes: end pieces at both ends and
		 * getPipeBetweenID for each inner cell. For example, in pipeline 2, a first cell whose
		 * second cell lies to its right (direction 1) gets ((1 + 2) % 4) * 10 + 1 + 200 = 231. A
		 * pipeline of one cell or none is skipped and returns false.
		 */
		public boolean setPipes(int pipeline_id)
		{
			int size = order.get(pipeline_id).size();
			if (size > 1)
			{
				Point p1 = order.get(pipeline_id).get(0);
				Point p2 = order.get(pipeline_id).get(1);
				
				pipes[p1.x][p1.y] = ((relPos(p2, p1) + 2) % 4) * 10 + 1 + pipeline_id * 100;
				
				for (int i = 1; i < size - 1; i++)
				{
					Point p1_ = order.get(pipeline_id).get(i - 1);
					Point p2_ = order.get(pipeline_id).get(i);
					Point p3 = order.get(pipeline_id).get(i + 1);
					
					pipes[p2_.x][p2_.y] =  getPipeBetweenID(p1_, p2_, p3) + pipeline_id * 100;
				}			
				
				Point p3 = order.get(pipeline_id).get(size - 1);
				Point p2_ = order.get(pipeline_id).get(size - 2);
				
				pipes[p3.x][p3.y] = ((relPos(p2_, p3) + 2) % 4) * 10 + 1 + pipeline_id * 100;
				
				return true;
			}
			else
				return false;
		}
		
		/**
		 * Appends pivot to currentPath, marks it with ID and lowers next for its four neighbours,
		 * then chooses the path's next cell, or returns null to end the path.
		 */
		public Point iteratePath(Point pivot, int ID)
		{
			if (pivot == null)
				return null;
			
			currentPath.add(pivot);
			
			used[pivot.x][pivot.y] = ID;
				
			Point[] next_to = getNeighbours(pivot.x, pivot.y);
			
			if (next_to == null)
				return null;
			
			for (int i = 0; i < 4; i++)
			{
				Point p = next_to[i];
				
				next[p.x][p.y]--; //Decrease each neighbours (does not matter if they are valid or not)
			}
				
			// A free neighbour whose next has reached 0 has no other neighbour left that is not a
			// path cell, so the path moves there first. This check comes before the MAX test, so
			// forced steps can make a path longer than MAX.
			for (int i = 0; i < 4; i++)
			{
				Point p = next_to[i];

				if (next[p.x][p.y] == 0 && used[p.x][p.y] == 0)
					return new Point(p.x, p.y);
			}
								       
			// Random growth happens only while the path is shorter than MAX. getRan picks a
			// preferred direction, and the four directions are then tried in turn from it. A
			// neighbour qualifies if it is free, its next is not 0, and isValid finds exactly one
			// neighbour with this ID, so the path does not touch itself.
			if (currentPath.size() < MAX) //limits the path size
			{
				//set random surrounding as next (only on ungrown)
				int n;
				do
				{
					pos_next = getRan(pos_next);
					
				     for (n = 0; n < 4; n++)
				     {
				    	 Point p = next_to[pos_next];
				    	 
				    	 if (next[p.x][p.y] != 0)
				    	 {
				    		 if (used[p.x][p.y] == 0)
					    	 {
					    		 if (isValid(p, ID))
					    		 {
					    			 return new Point(p.x, p.y);
					    		 }
					    	 }
				    	 }
				    	 pos_next  = (pos_next + 1) % 4;
				     }	
				}while (n != 4);
			}
			return null;
		}
		
		private boolean isValid(Point p, int id)
		{
			Point[] n = getNeighbours(p.x, p.y);
			
			int count = 0;
			
			for (int i = 0; i < 4; i++)
			{
				Point point = n[i];
				
				if (used[point.x][point.y] == id)
					count++;
			}
			if (count != 1)
				return false;
			
			return true;
		}
		
		/**
		 * With in at -1 a direction is drawn uniformly. Otherwise in is kept with probability
		 * corner_chance, and a turn of 1, 2 or 3 steps clockwise each gets a third of the rest.
		 * For example, with 0.8, r below 0.8 keeps in, below about 0.867 adds 1, below about 0.933
		 * adds 2, and anything higher adds 3.
		 */
		private int getRan(int in)
		{
			float straight = corner_chance;
			
			float remain = 0.33333333333f * (1.0f - straight);
			
			if (in == -1)
				in = ran.nextInt(4);
			else
			{
				float r = ran.nextFloat();
				if (r < straight)
				{
					//remain same
				}
				else
				{
					straight += remain;
					if (r < straight)
						in = (in + 1) % 4;
					else
					{
						straight += remain;

						if (r < straight)
							in = (in + 2) % 4;
						else
							in = (in + 3) % 4;
					}
				}
			}
			return in;
		}
		
		/**
		 * Returns a random cell if it is free. Otherwise it steps right along the row, wrapping to
		 * the next row and from the last row back to the top, and returns the first free cell it
		 * meets. After N*3*4*N steps, one full pass, it returns null.
		 */
		public Point getRanStart()
		{
			int x_pos = ran.nextInt(MW);
			int y_pos = ran.nextInt(MH);
			
			int last_x = MW - 1;
		    int last_y = MH - 1;

			if (used[x_pos][y_pos] == 0)
				return new Point(x_pos, y_pos);
			   else
			   {
				   int total = N * 3 * 4 * N;
				   
				   for (int i = 0; i < total; i++)
				   {
					   if (next[x_pos][y_pos] == 1 && used[x_pos][y_pos] == 0)
						   return new Point(x_pos, y_pos);
					   
					   x_pos++;
					   if (x_pos > last_x)
					   {
						   x_pos = 0;
						   y_pos++;
						   if (y_pos > last_y)
						   {
							   x_pos = 0;
							   y_pos = 0;
							}
					   }
					   if (used[x_pos][y_pos] == 0)
						   return new Point(x_pos, y_pos);
				   }
				   return null;
			   }
		}
		
		//Choose a random unused cell with the fewest remaining free neighbours
		public Point getRanStartLowest()
		{
			// 5 is above any next value, since next starts at 4 and only falls, so the first free
			// cell scanned always sets min and null means no free cell exists.
			int min = 5;
			
			ArrayList<Point> sel = new ArrayList<Point>();

			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
				{
					if (used[x][y] == 0)
					{
						if (next[x][y] < min)
						{
							min = next[x][y];
							sel.clear();
							sel.add( new Point(x, y) );
						}
						else if (next[x][y] == min)
							sel.add( new Point(x, y) );
					}
				}
			int size = sel.size();
			if (size == 0)
				return null;
			else if (size == 1)
				return  sel.get(0);
			else
				return  sel.get(ran.nextInt(sel.size()));
		}
		
		//Neighbours on the unfolded cube net, in the order up, right, down, left
		public Point[] getNeighbours(int x, int y)
		{
			// Each case handles one edge group of the net: the left column x 0, the vertical
			// band's sides x N and 2N-1, the right column 3N-1, and all other columns, where the
			// band's top and bottom rows wrap into each other. For example, with N 2, (0,2) gets
			// (2,0) above and (2,7) to its left, and (3,7) gets (3,0) below.
			Point[] res = new Point[4];

			if (x == 0)
			{
				if (y == N)
				{
					res[0] = new Point(N, x);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(N, N * 4 - 1 - (y % N));
				}
				else if (y == N * 2 - 1)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(N, N * 3 - 1);
					res[3] = new Point(N, N * 4 - 1 - (y % N));	
				}
				else
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(N, N * 4 - 1 - (y % N));
				}
				
			}
			else if (x == N)
			{
				if (y == 0)
				{
					res[0] = new Point(x, N * 4 - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(y, N);
				}
				else if (y < N)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(y, N);
				}
				else if (y < N * 2)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x - 1, y);
				}
				else if (y < N * 3)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(N - 1 - (y % N), N * 2 - 1);
				}
				else if (y < N * 4 - 1)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(0, N * 2 - 1 - (y % N) );
				}
				else
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, 0);
					res[3] = new Point(0, N);	
				}
			}
			else if (x == N * 2 - 1)
			{
				if (y == 0)
				{
					res[0] = new Point(x, N * 4 - 1);
					res[1] = new Point(N * 3 - 1 - y, N);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else if (y < N)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 3 - 1 - y, N);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else if (y < N * 2)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1, y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else if (y < N * 3)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 2 + (y % N), N * 2 - 1);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else if (y < N * 4 - 1)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 3 - 1, N * 2 - 1 - (y % N) );
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 3 - 1, N);
					res[2] = new Point(x, 0);
					res[3] = new Point(x  - 1, y);	
				}
			}
			else if (x == N * 3 - 1)
			{
				if (y == N)
				{
					res[0] = new Point(N * 2 - 1, 0);
					res[1] = new Point(N * 2 - 1, N * 4 - 1 - (y % N));
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
				else if (y == N * 2 - 1)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 2 - 1, N * 4 - 1 - (y % N));
					res[2] = new Point(N * 2 - 1, N * 3 - 1);
					res[3] = new Point(x  - 1, y);	
				}
				else
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(N * 2 - 1, N * 4 - 1 - (y % N));
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x  - 1, y);
				}
			}
			else
			{
				if (y == 0)
				{
					res[0] = new Point(x, N * 4 - 1);
					res[1] = new Point(x + 1 , y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x - 1, y);
				}
				else if (y == N)
				{
					if (x < N)
					{
						res[0] = new Point(N, x);
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(x, y + 1);
						res[3] = new Point(x - 1, y);
					}
					else if (x < N * 2)
					{
						res[0] = new Point(x, y - 1);
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(x, y + 1);
						res[3] = new Point(x - 1, y);	
					}
					else
					{
						res[0] = new Point(N * 2 - 1, N - 1 - (x % N) );
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(x, y + 1);
						res[3] = new Point(x - 1, y);	
					}
				}
				else if (y == N * 2 - 1)
				{
					if (x < N)
					{
						res[0] = new Point(x, y - 1);
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(N, N * 3 - 1 - x);
						res[3] = new Point(x - 1, y);
					}
					else if (x < N * 2)
					{
						res[0] = new Point(x, y - 1);
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(x, y + 1);
						res[3] = new Point(x - 1, y);
					}
					else
					{
						res[0] = new Point(x, y - 1);
						res[1] = new Point(x + 1 , y);
						res[2] = new Point(N * 2 - 1, N * 2 + (x % N) );
						res[3] = new Point(x - 1, y);	
					}
				}
				else if (y == N * 4 - 1)
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1 , y);
					res[2] = new Point(x, 0); //TOP
					res[3] = new Point(x - 1, y);
				}
				else
				{
					res[0] = new Point(x, y - 1);
					res[1] = new Point(x + 1 , y);
					res[2] = new Point(x, y + 1);
					res[3] = new Point(x - 1, y);
				}
			}
			return res;
		}
		
		/**
		 * Fills user with new Point copies of every order pipeline, so user matches order but
		 * shares no Point objects with it.
		 */
		public void AddAll()
		{
			user.clear();
			
			int pipe_count = order.size();
			
			for (int i = 0; i < pipe_count; i++)
			{
				user.add(new ArrayList<Point>());
				int sub = order.get(i).size();

				for (int j = 0; j < sub; j++)
				{
					Point p = new Point(order.get(i).get(j).x, order.get(i).get(j).y);
					user.get(i).add(p);
				}
			}
		}
		
		//Creates user map, and marks pipes as ends / replaces non-pipe with NON_PIPE
		public void prepare()
		{
			// Rebuilds user as one empty list per pipeline. Each nonzero code in pipes becomes
			// either an end marker, where kind 1 becomes color * 100 + 5 (e.g. 231 becomes 205),
			// or NON_PIPE. The markers are then recorded in start_points.
			user.clear();
			
			int pipe_count = order.size();
			for (int i = 0; i < pipe_count; i++)
				user.add(new ArrayList<Point>());
			
			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
				{
					int id = pipes[x][y];
					if (id != 0)
					{
						if (id % 10 == 1)
						{
							//Convert the start and ends into single pipes
							int color = pipes[x][y] / 100;
							pipes[x][y] = color * 100 + 5;
						}
						else
							pipes[x][y] = NON_PIPE;
					}
				}
			
			setStartPoints(-1);
		}
		
		//Returns relative position (0 - 3), or -1 if not adjacent
		private int relPos(Point from, Point to)
		{		
			// The result is the slot in to's neighbour list where from appears, i.e. the direction
			// from to toward from; 0 when from is directly above.
			int dir_pre = -1;
			
			Point[] next = getNeighbours(to.x, to.y);		
			for (int i = 0; i < 4; i++)
				if (next[i].x == from.x && next[i].y == from.y)
				{
					dir_pre = i;
					break;
				}
			return dir_pre;
		}
		
		/**
		 * dir_pre is where p1 lies seen from p2, and dir_post is p3's direction plus 2. d is 0
		 * when p3 is opposite p1 (straight), 1 or 3 for the two turns, and 2 when p1 and p3 share
		 * a side, which leaves 0. For example, with p1 above: p3 below gives dir_post 4, d 0, code
		 * 2; p3 left gives 5, d 1, code 3; p3 right gives 3, d 3, code 13. The caller adds
		 * pipeline * 100.
		 */
		public int getPipeBetweenID(Point p1, Point p2, Point p3)
		{
			int pipe_id = 0; //Blank if no condition satisfies
			
			int dir_pre = relPos(p1, p2);

			int dir_post = (relPos(p3, p2) % 4) + 2;
			int d = (dir_post - dir_pre + 4) % 4;
			
			switch(d)
			{		
				//Straight
				case 0:
					pipe_id = dir_pre * 10 + 2;
					break;
				//Forward
				case 1:
					pipe_id = dir_pre * 10 + 3;
					break;
				//Reverse
				case 3:
					pipe_id = (dir_pre + 1) * 10 + 3;
					break;
			}
			return pipe_id;
		}
		
		public void setAllUserPipes()
		{
			int size = user.size();
			for (int i = 0; i < size; i++)
				setUserPipes(i);
		}

		/**
		 * Works like setPipes on the player's path, but only the first cell always gets an end
		 * code. The last cell gets an end code only when it is one of the pipeline's start points;
		 * otherwise it gets kind 4, using the direction toward its predecessor without the +2 that
		 * end codes add. start_points must hold two entries for this pipeline.
		 */
		public boolean setUserPipes(int pipeline_id)
		{
			int size = user.get(pipeline_id).size();
			if (size > 1)
			{

				Point p1 = user.get(pipeline_id).get(0);
				Point p2 = user.get(pipeline_id).get(1);
				
				pipes[p1.x][p1.y] = ((relPos(p2, p1) + 2) % 4) * 10 + 1 + pipeline_id * 100;
				
				for (int i = 1; i < size - 1; i++)
				{
					Point p1_ = user.get(pipeline_id).get(i - 1);
					Point p2_ = user.get(pipeline_id).get(i);
					Point p3 = user.get(pipeline_id).get(i + 1);
					
					pipes[p2_.x][p2_.y] =  getPipeBetweenID(p1_, p2_, p3) + pipeline_id * 100;
				}			
				
				Point p2_ = user.get(pipeline_id).get(size - 2);
				Point p3 = user.get(pipeline_id).get(size - 1);
				
				Point start = start_points.get(pipeline_id).get(0);
				Point end = start_points.get(pipeline_id).get(1);
				
				if (start.x == p3.x && start.y == p3.y)
					pipes[p3.x][p3.y] = ((relPos(p2_, p3) + 2) % 4) * 10 + 1 + pipeline_id * 100;
				else if (end.x == p3.x && end.y == p3.y)
					pipes[p3.x][p3.y] = ((relPos(p2_, p3) + 2) % 4) * 10 + 1 + pipeline_id * 100;
				else //Completed pipe alternative
					pipes[p3.x][p3.y] = (relPos(p2_, p3) % 4) * 10 + 4 + pipeline_id * 100;
				
				return true;
			}
			else
				return false;
		}
		
		/**
		 * Cuts the player's path that holds (x, y) and returns its pipeline index. It returns -1
		 * when the cell is not in a player path, or during a drag when the cell belongs to a
		 * pipeline other than old_pipe. Touching an end piece (kind 1) removes the whole path; any
		 * other cell keeps the path up to itself. Removed end pieces go back to markers (231
		 * becomes 235) and other cells to NON_PIPE.
		 */
		public int CheckRemove(int x, int y, int old_pipe)
		{
			//Only alters user map! 
			int id = pipes[x][y];
			int pipe_id = id / 100;
			
			int size = user.get(pipe_id).size();
		
			//User is dragging
			if (old_pipe != -1)
			{
				//...don't accept changes
				if (old_pipe != pipe_id)
					return -1;
			}
			
			//If clicking onto a non-pipe, don't accept
			if (user_used[x][y] == false)
				return -1;
			
			for (int i = 0; i < size; i++)
			{
				Point p = user.get(pipe_id).get(i);
				if (x == p.x && y == p.y)
				{	
					boolean is_end = (pipes[x][y] % 10 == 1);
					
					int stop_at = (is_end ? 0 : i + 1);
					// Walks back from the end so each remove leaves the indexes still to visit
					// unchanged.
					for (int j = size - 1; j >= stop_at; j--)
					{
						Point p1 = user.get(pipe_id).get(j);
						
						user_used[p1.x][p1.y] = false;
						
						int pipe_ = pipes[p1.x][p1.y];
						
						if (pipe_ % 10 == 1)
							pipes[p1.x][p1.y] = pipe_ - (pipe_ % 10) + 5;  //Convert end piece back into a start/end marker
						else
							pipes[p1.x][p1.y] = NON_PIPE;
						
						user.get(pipe_id).remove(j);
					}
					return pipe_id;
				}
			}
			return -1;
		}
		
		/**
		 * Grows the player's path of color by (x, y). An empty path can start only at one of that
		 * pipeline's two start points. A longer path is refused once more than one of its cells
		 * has a code ending in 5 or 1. Otherwise the cell must neighbour the path's last cell and
		 * be either NON_PIPE or a marker of the same color.
		 */
		public boolean Add(int x, int y, int color)
		{
			if (color == -1)
				return false;

			//If part of main pipe, don't include (except for start and end point)
			if (user_used[x][y] == true)
				return false;
			
			int size = user.get(color).size();
			
			if (size == 0)
			{
				Point start = start_points.get(color).get(0);
				Point end = start_points.get(color).get(1);
				
				if (start.x == x && start.y == y)
				{
					user.get(color).add( new Point(x, y) );
					user_used[x][y] = true;
					return true;
				}
				else if (end.x == x && end.y == y)
				{
					user.get(color).add( new Point(x, y) );
					user_used[x][y] = true;
					return true;
				}
				return false;
			}
			else
			{
				//Prevent double start and end
				int count_end = 0;
				for (int i = 0; i < size; i++)
				{
					Point p = user.get(color).get(i);
					
					int id = pipes[p.x][p.y] % 10;
					if (id == 5 || id == 1)
						count_end++;
					
					if (count_end > 1)
						return false;
				}
				
				if ( isNext(user.get(color).get(size - 1), x, y) )
				{
					//Does not clash with another pipe
					if (pipes[x][y] == NON_PIPE || (pipes[x][y] % 10 == 5) && (pipes[x][y] / 100 == color) ) //Only same-color pipes
					{	
						user.get(color).add( new Point(x, y) );
						user_used[x][y] = true;
						return true;
					}
					else
						return false;
				}
				else
					return false;
			}
		}
		
		boolean checkMap()
		{		
			// Maps with more than 27 pipelines are rejected before any cell is looked at.
			if (order.size() > 27)
				return false;

			//Checks if puzzle is completely filled
			for (int x = 0; x < MW; x++)
				for (int y = 0; y < MH; y++)
				{
					if (x >= N && x <= N * 2 - 1)
						continue;
					if (y >= N && y <= N * 2 - 1)
						continue;
					if (used[x][y] == 0)
						return false;
				}

			return true;			
		}
		
		/**
		 * True when (x, y) is one of p's four neighbours, including wraps across net edges.
		 */
		private boolean isNext(Point p, int x, int y)
		{
			Point[] next_to = getNeighbours(p.x, p.y);
			
			for (int i = 0; i < 4; i++)
				if (next_to[i].x == x && next_to[i].y == y)
					return true;
			
			return false;
		}
		
		/**
		 * Counts p's neighbours whose used value equals id.
		 */
		private int countPathNeighbours(Point p, int id)
		{
			Point[] n = getNeighbours(p.x, p.y);

			int count = 0;
			for (int i = 0; i < 4; i++)
			{
				Point point = n[i];
				if (used[point.x][point.y] == id)
					count++;
			}
			return count;
		}
		
		/**
		 * Accepts a generated map only if every pipeline has at least 4 cells and runs as a single
		 * line: each end has exactly one neighbour with the pipeline's ID and each inner cell
		 * exactly two, so no path runs alongside itself. The ID is read from used at the path's
		 * first cell.
		 */
		boolean extraChecks()
		{
			int paths = order.size();
			
			for (int i = 0; i < paths; i++)
			{
				int size = order.get(i).size();
				
				if (size < 4)
					return false;
				
				Point start = order.get(i).get(0);
				int ID = used[start.x][start.y];
				
				if ( countPathNeighbours(order.get(i).get(0), ID) != 1 )
					return false;
				if ( countPathNeighbours(order.get(i).get(size - 1), ID) != 1 )
					return false;
				for (int j = 1; j < size - 1; j++)
				{
					if ( countPathNeighbours(order.get(i).get(j), ID) != 2 )
						return false;
				}
			}
			return true;			
		}
	}
}
