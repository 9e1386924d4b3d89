/*
 * Renders the app's textures as Android bitmaps: text labels, buttons, bars, round icons, stars,
 * cogs, pipe tiles and cross-shaped level maps laid out on a 3N by 4N cell grid. Most methods
 * allocate an ARGB_8888 bitmap whose sides nextPOT rounds up to a power of two, while all
 * coordinates come from the requested w and h. All drawing shares the three paints made in the
 * constructor; methods change their colour, alpha, shader, stroke and alignment and only some
 * restore them, so a call's look can depend on the calls before it. Shapes come from path helpers
 * such as getStarLike and createCog, icons are drawn over the ring from getBlankIco, and the
 * BUTTON, BAR and STAR bitmaps are made on first use and reused.
 */
package dalrenia.pipelinesthreed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Random;

public class BitmapDrawer {

    /**
     * Multiplier that darken applies to the HSV value channel in getSide, so a colour keeps a
     * quarter of its brightness; e.g. value 0.8 becomes 0.2.
     */
    private static final float DARK = 0.25f;
    /**
     * Per-character colours for drawToptext, parsed from R.array.textcols; character i takes entry
     * i modulo the array length, so the array must not be empty when text is drawn.
     */
    private final int[] text_cols;
    /**
     * Cached star overlay for getNumber, built on the first checked call at that call's size and
     * reused whatever size later calls pass.
     */
    private Bitmap STAR;

    /**
     * Returns 2 shifted left by floor(log2(npot)); the constant is 1/ln 2, which turns the natural
     * log into a base-2 log. Example: 100 gives log2 6.64, floor 6, and 2 << 6 = 128; 200 gives
     * 256. Inputs of 1 or less give 2.
     */
    static int nextPOT(int npot) {
        return 2 << (int) Math.floor(Math.log(npot) * 1.4426951);
    }
    /**
     * Typeface loaded once from the VERDANA.TTF asset; texter starts with it, and drawTag and
     * drawToptext set it again.
     */
    Typeface tf;
    /**
     * Palette parsed from R.array.cols; getPipe indexes it by colour id, and getCross, drawPipes
     * and drawPipesDir pick entry i modulo its length for the i-th point list.
     */
    public final int[] colors;
    static Bitmap TILE;
    /**
     * Fill paint shared by every method; methods set its colour, alpha, shader and path effect and
     * only some reset them, so a fill can inherit a gradient or corner effect left by an earlier
     * call.
     */
    Paint filler;
    /**
     * Stroke paint for outlines and lines; its width, set from the screen width, is the base that
     * methods saving sw put back, while colour, alpha and cap stay as each method leaves them.
     */
    Paint liner;
    /**
     * Text paint, centre aligned at first; size, colour, alignment and fake bold change per call,
     * and methods that don't set the colour draw in whatever colour the previous call left.
     */
    Paint texter;

    /**
     * Background for getBar, shared by all instances and created once at the size of the first
     * call; BUTTON works the same way for getButton.
     */
    static Bitmap BAR;
    static Bitmap BUTTON;
    Resources resources;
    Context context;

    /**
     * Colour strings go through Color.parseColor, which throws IllegalArgumentException on an
     * unrecognized string, so both arrays must hold valid colour strings. The stroke width scales
     * with the screen: scr_w 1080 gives about 7.6 px.
     */
    public BitmapDrawer(Context con, int scr_w) {
        context = con;
        resources = con.getResources();
        String[] col_ = resources.getStringArray(R.array.cols);
        int size = col_.length;
        this.colors = new int[size];
        int i;
        for (i = 0; i < size; i++) {
            this.colors[i] = Color.parseColor(col_[i]);
        }
        col_ = resources.getStringArray(R.array.textcols);
        size = col_.length;
        text_cols = new int[size];
        for (i = 0; i < size; i++) {
            text_cols[i] = Color.parseColor(col_[i]);
        }

        tf = Typeface.createFromAsset(con.getAssets(), "VERDANA.TTF");
        filler = new Paint();
        filler.setAntiAlias(true);
        liner = new Paint();
        liner.setAntiAlias(true);
        liner.setStyle(Paint.Style.STROKE);
        liner.setStrokeWidth(0.007f*scr_w);
        liner.setColor(Color.BLACK);
        texter = new Paint();
        texter.setColor(Color.WHITE);
        texter.setTypeface(tf);
        texter.setAntiAlias(true);
        texter.setTextAlign(Paint.Align.CENTER);
    }
    
    /**
     * Draws a U-shaped arc with an arrowhead at each end. The circle's centre sits radius above
     * 0.8h, so the arc's lowest point is at 0.8h; angle is half the sweep up to where the circle
     * reaches y = 0.3h, and dx is the half-width there. Example h = 100, radius = 100: acos(0.5) =
     * 60, so the arc runs from 30 to 150 degrees and ends at x = w/2 ± 86.6, y = 30. radius must
     * be at least 0.25h, or acos gets an argument below -1 and returns NaN.
     */
    public Bitmap drawCubeNav(int w, int h, float radius) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        liner.setStrokeCap(Paint.Cap.ROUND);
        final float sw=liner.getStrokeWidth();
        // Thick strokes with round caps for this icon; the width is put back at the end but the
        // cap stays ROUND.
        liner.setStrokeWidth(0.12f*h);
        final float hw=0.5f*w;
        PointF center=new PointF(hw,0.8f*h-radius);
        RectF r=new RectF(center.x-radius,center.y-radius,center.x+radius,center.y+radius);
        float y_start=0.5f*h;
        float angle=(float)Math.abs(Math.acos((radius-y_start)/radius)/Math.PI*180);
        float dx=(float)Math.sqrt(radius*radius-(radius-y_start)*(radius-y_start));
        float da=0.3f*h; // leg length
        // Moved up by 0.2h to 0.3h, the height where the arc ends, so each arrow tip meets an arc
        // end.
        y_start-=0.2f*h; // arrow start
        can.drawArc(r, 90-angle, 2*angle, false, liner);
        // draw arrows
        can.drawLine(hw+dx, y_start, hw+dx-0.5f*da, y_start+da, liner); 
        // Each end gets two legs pointing inward: one slanting down by da and in by half of da,
        // one running horizontally inward by 1.1 da.
        can.drawLine(hw-dx, y_start, hw-dx+0.5f*da, y_start+da, liner); 
        can.drawLine(hw+dx, y_start, hw+dx-1.1f*da, y_start, liner); 
        can.drawLine(hw-dx, y_start, hw-dx+1.1f*da, y_start, liner); 
        liner.setStrokeWidth(sw);
        return res;
    }
    
    
    /**
     * White text at half the height with its baseline at 0.7h; the anchor x follows align, at 5%
     * of w from the left, the centre, or 5% from the right, so the text keeps a margin. texter
     * keeps this alignment after the call.
     */
    public Bitmap drawText(int w, int h, String s, int back, Paint.Align align) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        texter.setColor(Color.WHITE);
        texter.setTextSize(0.5f * h);
        texter.setTextAlign(align);
        int t = 0;
        switch (align) {
            case RIGHT:
                t = (int) (0.95f * w);
                break;
            case CENTER:
                t = w / 2;
                break;
            case LEFT:
                t = (int) (0.05f * w);
                break;
        }
        can.drawText(s, t, 0.7f * h, texter);
        return res;
    }

    /**
     * nextInt(255) yields 0 to 254, so no channel reaches 255; alpha is always opaque and each
     * call makes a new Random.
     */
    private int getRanColor() {
        Random ran = new Random();
        int r = ran.nextInt(255);
        int g = ran.nextInt(255);
        int b = ran.nextInt(255);
        return Color.argb(255, r, g, b);
    }

    /**
     * Paints a w by h grid where field[i][j] colours column i, row j: 0 is white and k > 0 takes
     * the k-th of cols random colours, so every value must be at most cols. Cell sizes use integer
     * division, so w = 100 over 3 columns gives 33 px cells and leaves the last pixel column
     * unpainted. The field must be rectangular with at least one row and column, and the colours
     * change on each call.
     */
    public Bitmap DrawGrid(int w, int h, int[][] field, int cols) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        int i;
        for (i = 0; i < cols; i++) {
            colors.add(getRanColor());
        }
        liner.setColor(Color.BLACK);
        final int dx = w / field.length;
        final int dy = h / field[0].length;
        int j;
        RectF b = new RectF(0f, 0f, dx, dy);
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        for (i = 0; i < field.length; i++) {
            for (j = 0; j < field[0].length; j++) {
                b.offsetTo(i * dx, j * dy);
                filler.setColor(field[i][j] > 0 ? colors.get(field[i][j] - 1) : Color.WHITE);
                can.drawRect(b, filler);
                // Outline after the fill so the black border stays on top.
                can.drawRect(b, liner);
            }
        }
        return res;
    }

    public Bitmap CreateBlack() {
        Bitmap res = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(res).drawColor(Color.BLACK);
        return res;
    }

    /**
     * Centred text at 0.6h; the colour is not set here, so it is whatever texter last held.
     */
    public Bitmap getText(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        texter.setTextAlign(Paint.Align.CENTER);

        texter.setTextSize(h * 0.6f);

        can.drawText(s, w / 2, 0.7f * h, texter);

        return res;
    }

    /**
     * Same layout as getText but sets the colour first, and that colour stays on texter for later
     * calls.
     */
    public Bitmap getTextColr(int w, int h, String s, int col) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        texter.setColor(col);
        texter.setTextAlign(Paint.Align.CENTER);

        texter.setTextSize(h * 0.6f);

        can.drawText(s, w / 2, 0.7f * h, texter);
        return res;
    }

    public Bitmap getTopText(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        texter.setTextAlign(Paint.Align.CENTER);
        // Vertical gradient from light gray at the top to white at h/2; MIRROR reflects it, so it
        // returns to light gray at y = h. The shader is removed after drawing so later text is
        // solid again.
        texter.setShader(new LinearGradient(0, 0, 0, h / 2, Color.LTGRAY, Color.WHITE,
                Shader.TileMode.MIRROR));
        texter.setTextSize(h * 0.6f);
        can.drawText(s, w / 2, 0.7f * h, texter);
        texter.setShader(null);
        texter.setMaskFilter(null);
        return res;
    }

    /**
     * Draws a ring of 320 degrees starting at 20 degrees, leaving a 40 degree gap around the
     * right-hand direction, inset by 5% of size; liner stays white at alpha 150 after the call.
     */
    public Bitmap getProgress(int size) {
        final int wpot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        liner.setColor(Color.WHITE);
        liner.setAlpha(150);
        final float d = 0.05f * size;

        RectF b = new RectF(d, d, size - d, size - d);

        can.drawArc(b, 20, 320, false, liner);

        return res;
    }

    /**
     * Labels a copy of the cached BUTTON bitmap with centred white text at half the height,
     * baseline 0.65h. BUTTON is sized by the first call, so later calls with larger w or h still
     * get the first size. The gradient put on filler and the white put on liner during the first
     * call stay on those paints for later methods.
     */
    public Bitmap getButton(int w, int h, String s) {
        if (BUTTON == null) {
            BUTTON = Bitmap.createBitmap(nextPOT(w), nextPOT(h), Bitmap.Config.ARGB_8888);
            filler.setShader(new LinearGradient(0, h / 2, 0, h, Color.TRANSPARENT, Color.DKGRAY,
                    Shader.TileMode.MIRROR));
            liner.setColor(Color.WHITE);
        }
        // Each call copies the shared template to a mutable bitmap, so label text never
        // accumulates on BUTTON.
        final Bitmap res = BUTTON.copy(Bitmap.Config.ARGB_8888, true);
        Canvas can = new Canvas(res);

        texter.setColor(Color.WHITE);
        texter.setTextAlign(Paint.Align.CENTER);
        texter.setTextSize(0.5f * h);

        can.drawText(s, 0.5f * w, 0.65f * h, texter);
        return res;
    }

    /**
     * Fills the requested area with a diagonal gradient from dark gray at (0,0) to black at (w,h),
     * then writes left-aligned text from 5% of w; alignment goes back to CENTER but the gradient
     * stays on filler.
     */
    public Bitmap getVersion(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);

        filler.setShader(new LinearGradient(0, 0, w, h, Color.DKGRAY, Color.BLACK,
                Shader.TileMode.MIRROR));
        filler.setMaskFilter(null);
        can.drawRect(new RectF(0, 0, w, h), filler);


        texter.setTextAlign(Paint.Align.LEFT);
        texter.setTextSize(0.5f * h);

        can.drawText(s, 0.05f * w, 0.65f * h, texter);
        texter.setTextAlign(Paint.Align.CENTER);
        return res;
    }

    /**
     * Gray rounded outline inset by 5% of h with corners of 10% of h, and centred text at 0.4h;
     * e.g. h = 100 gives a 5 px inset and 10 px corners.
     */
    public Bitmap getclear(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final float d = 0.05f * h;
        final float r = 2 * d;
        RectF b = new RectF(d, d, w - d, h - d);
        liner.setColor(Color.GRAY);
        can.drawRoundRect(b, r, r, liner);

        texter.setTextAlign(Paint.Align.CENTER);
        texter.setTextSize(0.4f * h);

        can.drawText(s, 0.5f * w, 0.65f * h, texter);
        texter.setTextAlign(Paint.Align.CENTER);
        return res;
    }

    public Bitmap getBlack() {
        Bitmap res = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        new Canvas(res).drawColor(Color.BLACK);
        return res;
    }

    public Bitmap getWhite() {
        Bitmap res = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        new Canvas(res).drawColor(Color.WHITE);
        return res;
    }

    /**
     * Label left-aligned at ds and value right-aligned at w - ds, both on baseline 0.35h in fake
     * bold, which stays set on texter.
     */
    public Bitmap getBar(int w, int h, String s, int value) {
        if (BAR == null) {
            BAR = Bitmap.createBitmap(nextPOT(w), nextPOT(h), Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(BAR);
            // h / 6 is integer division, so h = 100 gives 16. The track sits 0.7h down, ds tall
            // and inset ds from each side. setColor replaces alpha too, so each setAlpha follows
            // its setColor: a faint white stroke, then the black fill, then a light gray stroke at
            // full alpha.
            final float ds = h / 6;
            RectF border = new RectF(ds, h * 0.7f, w - ds, h * 0.7f + ds);
            final float round = ds / 2;
            liner.setColor(Color.WHITE);
            liner.setAlpha(100);
            can.drawRoundRect(border, round, round, liner);
            filler.setShader(null);
            filler.setColor(Color.BLACK);
            can.drawRoundRect(border, round, round, filler);
            liner.setColor(Color.LTGRAY);
            can.drawRoundRect(border, round, round, liner);
        }
        // Copies the cached background to a mutable bitmap so the label and value text go on a
        // fresh bitmap each time.
        final Bitmap res = BAR.copy(Bitmap.Config.ARGB_8888, true);
        Canvas can = new Canvas(res);

        // Same integer h / 6 as the track inset, so the texts line up with the track ends.
        final float ds = h / 6;
        texter.setColor(Color.WHITE);
        texter.setFakeBoldText(true);
        texter.setTextSize(0.3f * h);
        texter.setTextAlign(Paint.Align.LEFT);
        can.drawText(s, ds, h * 0.35f, texter);
        texter.setTextAlign(Paint.Align.RIGHT);
        can.drawText(String.valueOf(value), w - ds, h * 0.35f, texter);
        return res;
    }

    /**
     * Draws a translucent bar with a white bottom line and spreads texts evenly: space is w / (n +
     * 1) and text i is centred at (i + 1) * space, e.g. w = 300 with two texts gives x = 100 and
     * 200. cols may be null, leaving every text white; otherwise it needs at least texts.length
     * entries. When starred, an h by h star from getStarBack is centred behind the texts.
     */
    public Bitmap drawTag(int w, int h, String[] texts, int[] cols, boolean starred) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        filler.setPathEffect(null);
        // Alpha is set before the shader; the paint alpha still scales the gradient, which runs
        // from transparent at -0.5h to gray at h.
        filler.setAlpha(200);
        filler.setShader(new LinearGradient(0, -0.5f * h, 0, h, Color.TRANSPARENT, Color.GRAY,
                Shader.TileMode.MIRROR));

        can.drawRect(new RectF(0, 0, w, h), filler);
        liner.setColor(Color.WHITE);
        can.drawLine(0,h,w,h,liner);
        texter.setTypeface(tf);
        texter.setTextSize(0.3f * h);
        texter.setTextAlign(Paint.Align.CENTER);
        texter.setColor(Color.WHITE);

        if (starred) {
            final int star_size=(int)(1*h);
            final Bitmap STAR=getStarBack(star_size);
            can.drawBitmap(STAR, 0.5f*w-0.5f*star_size, 0.0f*h, null);
        }
        int i;
        final int text_size = texts.length;
        final float space = w / (text_size + 1f);
        for (i = 0; i < text_size; i++) {
            if (cols!=null)
            texter.setColor(cols[i]);
            can.drawText(texts[i], (i + 1f)*space, 0.7f * h, texter);
        }
        filler.setShader(null);
        return res;
    }

    /**
     * Draws an X inside the ring from getBlankIco, each stroke spanning 0.3w on both axes; it
     * relies on getBlankIco leaving liner white at the base width, and leaves the cap ROUND.
     */
    public Bitmap getExitIco(int w) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);
        final float c = 0.5f * w;
        final float s = 0.15f * w;
        liner.setStrokeCap(Paint.Cap.ROUND);
        can.drawLine(c - s, c - s, c + s, c + s, liner);
        can.drawLine(c - s, c + s, c + s, c - s, liner);
        return res;
    }

    /**
     * Builds a five-point star in a square of half of w and moves it by 0.5 * (1 - c) * w = 0.25w,
     * so its centre lands at the icon centre.
     */
    public Bitmap getStarIco(int w) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);
        final float c = 0.5f;
        final Path star = getStarLike(w * c, 5);
        Matrix m = new Matrix();
        final float dx=0.5f*(1-c)*w;
        m.postTranslate(dx,dx);
        star.transform(m);
        can.drawPath(star, liner);
        return res;
    }

    /**
     * Pencil outline in unit coordinates, scaled to w and shifted right by 0.03w; the extra line
     * marks off the tip, with its ends also multiplied by w.
     */
    public Bitmap getEditIco(int w) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);

        Path p = new Path();
        p.moveTo(0.64f, 0.22f);
        p.lineTo(0.77f, 0.35f);
        p.lineTo(0.41f, 0.71f);
        p.lineTo(0.21f, 0.71f);
        p.lineTo(0.28f, 0.58f);
        p.close();

        Matrix m = new Matrix();
        m.postScale(w, w);
        m.postTranslate(0.03f * w, 0);
        p.transform(m);

        liner.setPathEffect(null);
        liner.setColor(Color.WHITE);
        can.drawPath(p, liner);

        can.drawLine(w * 0.28f, w * 0.58f, w * 0.41f, w * 0.71f, liner);
        return res;
    }

    /**
     * Speaker outline in unit coordinates scaled to w; when on is false a diagonal bar from lower
     * left to upper right crosses the icon, 0.42w long on each axis.
     */
    public Bitmap getSoundIco(int w, boolean on) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);

        Path p = new Path();
        p.moveTo(0.3f, 0.5f);
        p.lineTo(0.3f, 0.4f);
        p.lineTo(0.5f, 0.4f);
        p.lineTo(0.6f, 0.3f);
        p.lineTo(0.6f, 0.7f);
        p.lineTo(0.5f, 0.6f);
        p.lineTo(0.3f, 0.6f);
        p.close();

        Matrix m = new Matrix();
        m.postScale(w, w);
        m.postTranslate(0.03f * w, 0);
        p.transform(m);

        liner.setPathEffect(null);
        liner.setColor(Color.WHITE);
        can.drawPath(p, liner);

        if (!on) {
            final float c = 0.5f * w;
            final float s = 0.21f * w;
            can.drawLine(c - s, c + s, c + s, c - s, liner); // mute line
        }
        return res;
    }

    /**
     * Right-pointing triangle in unit coordinates, scaled and shifted right by 0.1w; rev turns it
     * 180 degrees about (w/2, w/2) so it points left. The corner effect rounds the tips and stays
     * on filler afterwards.
     */
    public Bitmap getNavIco(int w, boolean rev) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);

        Path p = new Path();
        p.moveTo(0.3f, 0.5f);
        p.lineTo(0.3f, 0.3f);
        p.lineTo(0.6f, 0.5f);
        p.lineTo(0.3f, 0.7f);
        p.close();

        Matrix m = new Matrix();
        m.postScale(w, w);
        m.postTranslate(w * 0.1f, 0);
        p.transform(m);
        if (rev) {
            m.reset();
            m.postRotate(180, w / 2, w / 2);
            p.transform(m);
        }

        filler.setPathEffect(new CornerPathEffect(w * 0.1f));
        filler.setColor(Color.WHITE);
        can.drawPath(p, filler);

        return res;
    }

    /**
     * Three horizontal strokes 0.12w apart running from 0.35w to 0.65w; the cap is then set to
     * BUTT rather than to its earlier value.
     */
    public Bitmap getMenu(int w) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);

        liner.setStrokeCap(Paint.Cap.ROUND);
        final float dr=0.35f*w;
        final float dh=0.12f*w;
        final float c=0.5f*w;
        can.drawLine(dr, c-dh, w-dr, c-dh, liner);
        can.drawLine(dr, c, w-dr, c, liner);
        can.drawLine(dr, c+dh, w-dr, c+dh, liner);
        liner.setStrokeCap(Paint.Cap.BUTT);
        return res;
    }

    /**
     * Gradient from gray at the top to transparent at 1.5h, so the bar's lower edge is still
     * partly gray; a white line runs along the top and two light gray dividers at 0.33w and 0.66w
     * split it into three, inset 10% of h top and bottom.
     */
    public Bitmap getMenuBar(int w, int h) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        filler.setPathEffect(null);
        filler.setAlpha(200);
        filler.setShader(new LinearGradient(0, 0*h, 0, 1.5f*h, Color.GRAY, Color.TRANSPARENT,
                Shader.TileMode.MIRROR));

        can.drawRect(new RectF(0, 0, w, h), filler);
        liner.setColor(Color.WHITE);
        can.drawLine(0,0,w,0,liner);
        liner.setColor(Color.LTGRAY);
        liner.setAlpha(150);
        final float dh=0.1f*h;
        final float dx=0.33f*w;
        float x=0;
        for (int i=0;i<2;i++){ 
          x+=dx;
          can.drawLine(x,dh,x,h-dh,liner);
        }
        return res;
    }
    
    /**
     * Base for the round icons: a ring of radius 0.3w, first with a wider light gray stroke then a
     * narrower white one, leaving a thin gray halo on both sides. The stroke width is put back but
     * liner stays white, which the icon methods rely on. The centre uses w / 2 in integer
     * arithmetic.
     */
    private Bitmap getBlankIco(int w) {        
        final int wpot = nextPOT(w);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final int hw = w / 2;
        final float sw=liner.getStrokeWidth();
        liner.setStrokeWidth(0.05f*w);
        liner.setColor(Color.LTGRAY);
        liner.setAlpha(200);
        can.drawCircle(hw, hw, w * 0.3f, liner);
        liner.setColor(Color.WHITE);
        liner.setStrokeWidth(0.04f*w);
        can.drawCircle(hw, hw, w * 0.3f, liner);
        liner.setStrokeWidth(sw);
        return res;
    }

    /**
     * The cog from createCog is scaled by 0.6 about the origin and then moved by 0.5 * 0.4 * w =
     * 0.2w to stay centred; e.g. w = 100 moves its centre from 30 back to 50. The corner effect is
     * cleared afterwards.
     */
    public Bitmap getSettings(int w) {
        final Bitmap res = getBlankIco(w);
        Canvas can = new Canvas(res);
        float s = 0.6f;
        Path p = createCog(w);
        Matrix m = new Matrix();
        m.postScale(s, s);
        s = 0.5f * (1.0f - s) * w;
        m.postTranslate(s, s);
        p.transform(m);
        filler.setPathEffect(new CornerPathEffect(w * 0.1f));
        filler.setColor(Color.WHITE);
        can.drawPath(p, filler);
        filler.setPathEffect(null);
        return res;
    }

    /**
     * Ring and diagonal slash drawn twice, first in light gray at 1.05 times the stroke, then in
     * white at 0.1w, giving a thin gray border; the slash runs from (c - d, c + d) to (c + d, c -
     * d) with d = 0.23w. The base stroke width is put back at the end.
     */
    public Bitmap getLock(int w) {
        final int wpot = nextPOT(w);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final int hw = w / 2;
        final float c = 0.5f * w;
        final float d = 0.23f * w;
        liner.setStrokeCap(Paint.Cap.BUTT);
        final float sw=liner.getStrokeWidth();
        final float nsw=0.1f*w;
        liner.setStrokeWidth(1.05f*nsw);
        liner.setColor(Color.LTGRAY);
        liner.setAlpha(200);
        can.drawCircle(hw, hw, w * 0.3f, liner);
        can.drawLine(c - d, c + d, c + d, c - d, liner);
        liner.setColor(Color.WHITE);
        liner.setStrokeWidth(nsw);
        can.drawCircle(hw, hw, w * 0.3f, liner);
        can.drawLine(c - d, c + d, c + d, c - d, liner);
        liner.setStrokeWidth(sw);
        return res;
    }

    /**
     * Layers, bottom to top: black background, light gray cross cells, green cells listed in t,
     * white grid lines, then numbered points.
     */
    public Bitmap getCross(int w, int h, int N, Point[] t, ArrayList<ArrayList<Point>> list) { // t is array of available position and N world size and list the start positions of each level
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        can.drawColor(Color.BLACK);
        int x, y, i, j, k;
        liner.setColor(Color.WHITE);
        // Cell sizes are floats, so the grid spans w and h exactly even when they don't divide
        // evenly.
        float dx = (float) w / (N * 3);
        float dy = (float) h / (N * 4);
        boolean[][] on = new boolean[N * 3][N * 4];

        // A cell is on when its column is in N..2N-1 or its row is in N..2N-1, a cross of six N by
        // N blocks laid out as an unfolded cube; e.g. N = 2 gives columns 2 and 3 of all 8 rows
        // plus rows 2 and 3 of all 6 columns.
        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if ((x >= N && x <= 2 * N - 1) || (y >= N && y <= 2 * N - 1)) {
                    on[x][y] = true;
                } else {
                    on[x][y] = false;
                }
            }
        }
        // draw empty grid
        filler.setColor(Color.GRAY);
        RectF r = new RectF(0f, 0f, dx, dy);
        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if (on[x][y]) {
                    r.offsetTo(x * dx, y * dy);
                    filler.setColor(Color.LTGRAY);
                    can.drawRect(r, filler);
                }
                // Each cell checks every entry of t, so the green overlay costs cells times
                // t.length comparisons; points outside the grid are never matched.
                if (t != null)
                    for (k = 0; k < t.length; k++) {
                        if (t[k].x == x && t[k].y == y) {
                            r.offsetTo(x * dx, y * dy);
                            filler.setColor(Color.GREEN);
                            can.drawRect(r, filler);
                        }
                    }
            }
        }
        // draw grid lines 
        for (i = 0; i < N * 3 + 1; i++)
            can.drawLine(i * dx, 0, i * dx, h, liner);
        for (i = 0; i < N * 4 + 1; i++)
            can.drawLine(0, i * dy, w, i * dy, liner);
        // write grid numbers 
        texter.setTextSize(0.6f * dx);
        texter.setColor(Color.WHITE);
        texter.setTextAlign(Paint.Align.CENTER);
        // Points of list i are numbered from 1 in list order and coloured colors[i %
        // colors.length]; each number is centred horizontally in its cell with its baseline 0.75
        // of a cell down, after the grid lines so it stays on top.
        if (list != null)
            for (i = 0; i < list.size(); i++) {
                for (j = 0; j < list.get(i).size(); j++) {
                    Point p = list.get(i).get(j);
                    texter.setColor(colors[i % colors.length]);
                    can.drawText(String.valueOf(j + 1), (p.x + 0.5f) * dx, (p.y + 0.75f) * dy, texter);
                }
            }
        return res;
    }

    /**
     * getCross for cells of cell by cell pixels: the bitmap is 3N cells wide and 4N cells high.
     */
    public Bitmap getMap(int cell, int N, ArrayList<ArrayList<Point>> list, Point[] t) {
        // getCross takes t before list, so the last two arguments swap places here.
        return getCross(cell * N * 3, cell * N * 4, N, t, list);
    }

    /**
     * Face tile: back fills the bitmap, then an outline in back darkened to a quarter value, then
     * a rounded square inset 5% with corners of 10%. When col equals back the square is darkened
     * so it still shows and gets no outline; otherwise it is col with a black outline at alpha
     * 200.
     */
    public Bitmap getSide(int size, int col, int back) {
        final int wpot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        can.drawColor(back);
        liner.setColor(darken(back,DARK));
        RectF out = new RectF(0, 0, size, size);
        can.drawRect(out, liner);
        liner.setColor(col);
        final float d=0.05f*size;
        final float round=0.1f*size;
        RectF in = new RectF(d, d, size - d, size - d);
        filler.setColor((col==back)?darken(col,DARK):col);
        liner.setColor(Color.BLACK);
        liner.setAlpha(200);
        can.drawRoundRect(in, round,round,filler);
        if (col!=back)
            can.drawRoundRect(in, round,round,liner);
        return res;
    }

    /**
     * Five-point star turned 30 degrees about the centre, filled black at alpha 160 and outlined
     * in white.
     */
    public Bitmap getStar(int size) {
        final int wpot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        Path star=getStarLike(size,5);
        Matrix m=new Matrix();
        m.postRotate(30, size/2, size/2);
        star.transform(m);
        filler.setColor(Color.BLACK);
        filler.setAlpha(160);
        liner.setColor(Color.WHITE);
        can.drawPath(star, filler);
        can.drawPath(star, liner);
        return res;
    }
    /**
     * Exact size with no power-of-two padding, a faint white fill and an opaque white outline;
     * getNumber caches it in STAR.
     */
    public Bitmap getStarLevel(int size) { // width == height
        final Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        Path star=getStarLike(size,5);
        filler.setColor(Color.WHITE);
        filler.setAlpha(60);
        liner.setColor(Color.WHITE);
        can.drawPath(star, filler);
        can.drawPath(star, liner);
        return res;
    }
    
    /**
     * Like getStarLevel but with a translucent outline; liner alpha goes back to 255 afterwards.
     */
    public Bitmap getStarBack(int size) { // width == height
        final Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        Path star=getStarLike(size,5);
        filler.setColor(Color.WHITE);
        filler.setAlpha(60);
        liner.setColor(Color.WHITE);
        liner.setAlpha(160);
        can.drawPath(star, filler);
        can.drawPath(star, liner);
        liner.setAlpha(255);
        return res;
    }
    
    /**
     * Rounded panel inset 1% of h with corners of 9% of h, a vertical gradient from dark gray to
     * black at alpha 200, a white outline, and a centred title at 0.35h. The shader is cleared at
     * the end.
     */
    public Bitmap getDialogBack(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final float d=0.01f*h;
        final float round=0.09f*h;
        RectF r = new RectF(d, d, w - d, h - d);
        filler.setShader(new LinearGradient(0,0,0,h,Color.parseColor("#2a2a2a"),Color.BLACK,Shader.TileMode.MIRROR));
        filler.setAlpha(200);
        can.drawRoundRect(r, round,round,filler);
        liner.setColor(Color.WHITE);
        can.drawRoundRect(r, round,round,liner);
        texter.setFakeBoldText(false);
        texter.setColor(Color.WHITE);
        texter.setTextSize(0.11f*h);
        texter.setTextAlign(Paint.Align.CENTER);
        can.drawText(s,0.5f*w,0.35f*h, texter);
        filler.setShader(null);
        return res;
    }
    
    /**
     * Black rounded button at alpha 200 with a white outline and centred text at 0.4h; the inset
     * is 5% of w on every side, top and bottom included. The text colour is whatever texter holds
     * from earlier calls.
     */
    public Bitmap getDialogButton(int w, int h, String s) {
        final int wpot = nextPOT(w);
        final int hpot = nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(wpot, hpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final float d=0.05f*w;
        final float round=0.2f*h;
        RectF r = new RectF(d, d, w - d, h - d);
        filler.setColor(Color.BLACK);
        filler.setAlpha(200);
        can.drawRoundRect(r, round,round,filler);
        liner.setColor(Color.WHITE);
        can.drawRoundRect(r, round,round,liner);
        texter.setFakeBoldText(false);
        texter.setTextSize(0.4f*h);
        texter.setTextAlign(Paint.Align.CENTER);
        can.drawText(s,0.5f*w,0.67f*h, texter);
        return res;
    }
    
    /**
     * Tile of the given size: back at alpha 180, tinted by col at alpha 50 when they differ, and
     * an outline darkened from col. pipe_id picks the shape: 0 a disc with a stem to the bottom
     * edge, 1 a straight vertical pipe, 2 an elbow joining the top and left edges, 3 a stub from
     * the top ending in a half disc, 4 a plain disc; any other id leaves only the background.
     * letter 0 or 1 adds one ring in back colour to shapes 0 and 4, above 1 a second ring, below 0
     * none.
     */
    public Bitmap getPipe(int size, int pipe_id, int color, int back, int letter) { // color -2 uses the background, -1 is white
        final float sweep_inner=50;
        final int wpot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        int col;
        switch(color) {
            case -1:col=Color.WHITE;
            break;
            case -2:col=back;
            break;
            // Colour ids of 0 and up index colors, so they must be below its length.
            default:col=colors[color];
        }
        filler.setShader(null);
        filler.setColor(back);
        filler.setAlpha(180);
        // drawPaint covers the whole padded bitmap, not only the size by size area.
        can.drawPaint(filler);
        if (back!=col) {
        filler.setColor(col);
        filler.setAlpha(50);
        can.drawPaint(filler);
        }
        RectF r = new RectF(0, 0, size, size);
        liner.setColor((col==back)?Color.DKGRAY:darken(col,0.4f));
        liner.setAlpha(200);
        can.drawRect(r, liner);
        final float rad = 0.15f * size; // inset from the tile border
        final float edge;
        // edge is the distance of the side of a pipe to the edge of a tile
        edge=0.5f*size-(float)((0.5f*size-rad)*Math.sin(0.5f*sweep_inner/180*Math.PI));
        filler.setColor(col);
        switch (pipe_id) {
            case 0: // arc
                Path p = new Path();
                p.moveTo(edge, size);
                // arcTo joins the bottom point to the arc start with a straight line, then sweeps
                // 310 degrees around the top, leaving the 50 degree gap at the bottom for the
                // stem.
                p.arcTo(new RectF(rad,rad,size-rad, size-rad), 90+0.5f*sweep_inner, 360-sweep_inner);
                p.lineTo(size-edge, size);
                p.close();
                can.drawPath(p, filler);
                if (letter>=0) {
                    final float sw=liner.getStrokeWidth();
                    liner.setStrokeWidth(0.08f*size);
                    liner.setColor(back);
                    float c=0.5f*size;
                    float r1=0.25f*size;
                    can.drawCircle(c, c, r1, liner);
                    if (letter>1) {
                        r1=0.15f*size;
                        can.drawCircle(c, c, r1, liner);
                    }
                    liner.setStrokeWidth(sw);
                }
                break;
            case 1: 
                can.drawRect(new RectF(edge,0,size-edge, size), filler);
                break;
            case 2: // outer rounded edge
                final float afac=0.5f; // controls how much of the outer boundary conveys to the complete path (and how much is inner boundary)
                // Inner arc of radius 0.5 edge centred at (0.5 edge, 0.5 edge) turns from the top
                // opening at x = edge to the left opening at y = edge; the outer arc has radius
                // rad_inner + size - 2 * edge, so the two arcs stay one pipe width apart.
                float rad_inner=afac*edge;
                float center=(1-afac)*edge;
                p = new Path(); // place an arc shape
                p.moveTo(edge, 0);
                p.arcTo(new RectF(center-rad_inner, center-rad_inner, center+rad_inner, center+rad_inner), 0, 90);
                p.lineTo(0, edge);
                p.lineTo(0,size-edge);
                final float rad_outer=rad_inner+(size-2f*edge);
                p.arcTo(new RectF(center-rad_outer, center-rad_outer, center+rad_outer, center+rad_outer), 90, -90);
                p.lineTo(size-edge, 0);                
                p.close();
                can.drawPath(p, filler);
                break;
            case 3: // inner rounded edge
                center=0.5f*size;
                rad_inner=0.5f*size-edge; // conveys all size to this shape
                p = new Path(); // place an arc shape
                p.moveTo(edge, 0);
                // Sweeping -180 from 180 passes through 90, the bottom in canvas coordinates, so
                // the cap bulges down to size - edge.
                p.arcTo(new RectF(center-rad_inner, center-rad_inner, center+rad_inner, center+rad_inner), 180, -180);
                p.lineTo(size-edge, 0);                
                p.close();
                can.drawPath(p, filler);
                break;
            case 4: // circle
                center=0.5f*size;
                // Radius 0.5 size - rad, the same circle as the case 0 arc.
                can.drawCircle(center, center, center-rad, filler);
                if (letter>=0) {
                    final float sw=liner.getStrokeWidth();
                    liner.setStrokeWidth(0.08f*size);
                    liner.setColor(back);
                    float c=0.5f*size;
                    float r1=0.25f*size;
                    can.drawCircle(c, c, r1, liner);
                    if (letter>1) {
                        r1=0.15f*size;
                        can.drawCircle(c, c, r1, liner);
                    }
                    liner.setStrokeWidth(sw);
                }
                break;
        }
        texter.setFakeBoldText(false);
        return res;
    }

    /**
     * Tile filled with back at 70% value, with two outlines darkened to half value: one at 1.3
     * times the base stroke at alpha 100, then one at the base stroke, fully opaque because
     * setColor resets alpha. The stroke width is put back afterwards.
     */
    public Bitmap getBlank(int size, int back) {
        final int wpot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(wpot, wpot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        filler.setColor(darken(back,0.7f));
        RectF r = new RectF(0, 0, size, size);
        filler.setShader(null);
        can.drawPaint(filler);
        final int col=darken(back,0.5f);
        final float sw=liner.getStrokeWidth();
        liner.setStrokeWidth(1.3f*sw);
        liner.setColor(col);
        liner.setAlpha(100);
        can.drawRect(r, liner);
        liner.setStrokeWidth(1.0f*sw);
        liner.setColor(col);
        can.drawRect(r, liner);
        liner.setStrokeWidth(sw);
        return res;
    }
    /**
     * Blank tile plus, when checked, the cached star shifted down by 3% of size, then the number
     * in fake bold white at 0.45 size, anchored at x = size / 2; texter's alignment is not set
     * here.
     */
    public Bitmap getNumber(int size, int number, int back, boolean checked) {
        final Bitmap res = getBlank(size, back);
        Canvas can=new Canvas(res);
        if (checked) {
            if (STAR==null)
                STAR=getStarLevel(size);
            can.drawBitmap(STAR, 0, 0.03f*size, null);
        }
        texter.setColor(Color.WHITE);
        texter.setFakeBoldText(true);
        texter.setTextSize(0.45f*size);
        can.drawText(String.valueOf(number), size/2, 0.73f*size, texter);
        return res;
    }

    /**
     * Same cross grid as getCross, with pipe tiles drawn into cells from pipes, which must be at
     * least 3N by 4N; grid lines and numbers come after the tiles, so they stay on top. Example
     * code 23 draws tile 2, the elbow, turned 180 degrees. Units digits must be 1 to 5: 0 in a
     * nonzero code gives id -1, and 6 or more runs past the tile array.
     */
    public Bitmap drawPipes(int w, int h, int N, ArrayList<ArrayList<Point>> list, int[][] pipes) { // pipes: 0 is no pipe, last digit is pipe id + 1, tens digit is rotation
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        can.drawColor(Color.BLACK);
        int x, y, j;
        liner.setColor(Color.WHITE);
        float dx = (float) w / (N * 3);
        float dy = (float) h / (N * 4);
        boolean[][] on = new boolean[N * 3][N * 4];

        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if ((x >= N && x <= 2 * N - 1) || (y >= N && y <= 2 * N - 1)) {
                    on[x][y] = true;
                } else {
                    on[x][y] = false;
                }
            }
        }
        // draw empty grid
        filler.setColor(Color.GRAY);
        RectF r = new RectF(0f, 0f, dx, dy);
        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if (on[x][y]) {
                    r.offsetTo(x * dx, y * dy);
                    filler.setColor(Color.LTGRAY);
                    can.drawRect(r, filler);
                }
            }
        }
        
        final float hw=0.5f*dx;
        Bitmap[] pipe = new Bitmap[5];
        int i;
        for (i=0;i<5;i++) {
            // Tiles are white on back 0 with letter 0, each (int) dx wide, so one image per shape
            // serves every cell.
            pipe[i]=getPipe((int)dx,i,-1,0,0); //size, pipe_id, color, back, letter
        }

        final Matrix m=new Matrix();

        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if (pipes[x][y]!=0) {
                    int id=pipes[x][y]%10-1; // pipe id 1..
                    int rot=pipes[x][y]/10;
                    // 01,02.. means rot 0, 11,12.. means rot 1 etc
                    m.reset();
                    // The tile's centre, hw, is moved to the origin, rotated there by rot quarter
                    // turns clockwise, then moved to the cell centre; hw comes from dx alone, so
                    // cells are taken as square.
                    m.postTranslate(-hw,-hw);
                    m.postRotate(rot*90);
                    m.postTranslate(x*dx+hw,y*dy+hw);
                    can.drawBitmap(pipe[id],m,null);
                }
            }
        }
                
        // draw grid lines 
        for (i = 0; i < N * 3 + 1; i++)
            can.drawLine(i * dx, 0, i * dx, h, liner);
        for (i = 0; i < N * 4 + 1; i++)
            can.drawLine(0, i * dy, w, i * dy, liner);
        // write grid numbers 
        texter.setTextSize(0.6f * dx);
        texter.setColor(Color.WHITE);
        texter.setTextAlign(Paint.Align.CENTER);
        if (list != null)
            for (i = 0; i < list.size(); i++) {
                for (j = 0; j < list.get(i).size(); j++) {
                    Point p = list.get(i).get(j);
                    texter.setColor(colors[i % colors.length]);
                    can.drawText(String.valueOf(j + 1), (p.x + 0.5f) * dx, (p.y + 0.75f) * dy, texter);
                }
            }
        return res;
    }
    /**
     * Builds the same cross grid, grid lines and numbered points as drawPipes, with each number up
     * and left of drawPipes' position, at 0.35 and 0.65 of a cell; grid lines use liner's colour
     * as earlier calls left it.
     */
    public Bitmap drawPipesDir(int w, int h, int N, ArrayList<ArrayList<Point>> list, ArrayList<ArrayList<Integer>> list1, int[][] pipes) {
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        can.drawColor(Color.BLACK);
        int x, y, j;
        float dx = (float) w / (N * 3);
        float dy = (float) h / (N * 4);
        boolean[][] on = new boolean[N * 3][N * 4];

        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if ((x >= N && x <= 2 * N - 1) || (y >= N && y <= 2 * N - 1)) {
                    on[x][y] = true;
                } else {
                    on[x][y] = false;
                }
            }
        }
        // draw empty grid
        filler.setColor(Color.GRAY);
        RectF r = new RectF(0f, 0f, dx, dy);
        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if (on[x][y]) {
                    r.offsetTo(x * dx, y * dy);
                    filler.setColor(Color.LTGRAY);
                    can.drawRect(r, filler);
                }
            }
        }
        
        final float hw=0.5f*dx;
        Bitmap[] pipe = new Bitmap[4];
        int i;
        for (i=0;i<4;i++) {
            pipe[i]=getPipe((int)dx,i,-1,0,0); //size, pipe_id, color, back, letter
        }

        final Matrix m=new Matrix();

        for (x = 0; x < N * 3; x++) {
            for (y = 0; y < N * 4; y++) {
                if (pipes[x][y]!=0) {
                    int rot=pipes[x][y]/10;
                    m.reset();
                    m.postTranslate(-hw,-hw);
                    m.postRotate(rot*90);
                    m.postTranslate(x*dx+hw,y*dy+hw);
                }
            }
        }
                
        // draw grid lines 
        for (i = 0; i < N * 3 + 1; i++)
            can.drawLine(i * dx, 0, i * dx, h, liner);
        for (i = 0; i < N * 4 + 1; i++)
            can.drawLine(0, i * dy, w, i * dy, liner);
        // write grid numbers 
        texter.setTextSize(0.6f * dx);
        texter.setColor(Color.WHITE);
        texter.setTextAlign(Paint.Align.CENTER);
        if (list != null)
            for (i = 0; i < list.size(); i++) {
                for (j = 0; j < list.get(i).size(); j++) {
                    Point p = list.get(i).get(j);
                    texter.setColor(colors[i % colors.length]);
                    can.drawText(String.valueOf(j + 1), (p.x + 0.35f) * dx, (p.y + 0.65f) * dy, texter);
                }
            }
        return res;
    }
    /**
     * Scales the HSV value by fac and keeps hue and saturation; HSVToColor returns an opaque
     * colour, so input alpha is dropped. Example: fac 0.5 on a colour of value 0.8 gives value
     * 0.4.
     */
    private static int darken(int color, float fac) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fac; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Ten vertices 36 degrees apart alternate outer radius 0.45w and inner 0.28w, starting at the
     * top because diff shifts every angle by -90 degrees; the star is filled yellow with its own
     * paint and outlined black with liner.
     */
    public Bitmap CreateStar(int size) {
        final int w = size;
        final int w_pot = nextPOT(w);
        final Bitmap res = Bitmap.createBitmap(w_pot, w_pot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        final float rOuter = 0.45f * w, rInner = 0.28f * w;
        final double angle = 2 * Math.PI / 10, diff = Math.PI / 2;
        double r;
        Path path = new Path();

        for (int i = 0; i < 10; i++) {
            r = ((i & 1) == 0) ? rOuter : rInner;
            PointF p = new PointF((float) (0.5f * w + Math.cos(i * angle - diff) * r), (float) (0.5f * w + Math.sin(i * angle - diff) * r));
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        path.close();

        Paint p = new Paint();
        p.setColor(Color.YELLOW);
        p.setAntiAlias(true);
        liner.setColor(Color.BLACK);
        can.drawPath(path, p);
        can.drawPath(path, liner);
        return res;
    }

    
    public Bitmap getShader(int size) {
        // decodeResource closes the stream it opens. It returns null on undecodable data, which
        // would make createScaledBitmap throw.
        final Bitmap map =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.raw.shader),size,size,true);
        // The scaled image is copied to the top-left of a power-of-two bitmap; the padding stays
        // transparent.
        final int w_pot = nextPOT(size);
        final Bitmap res = Bitmap.createBitmap(w_pot, w_pot, Bitmap.Config.ARGB_8888);
        new Canvas(res).drawBitmap(map, 0,0,null);
        return res;
    }
    
    /**
     * Six teeth over twelve 30 degree sectors offset by 15 degrees: in each even sector the path
     * rises from r_min to r_max, runs along r_max and drops back, and the next iteration's first
     * lineTo draws the valley chord at r_min. The centre circle of radius 0.12 size is cut out by
     * the even-odd fill. Example size 100: r_min 35, r_max 45, hole 12.
     */
    public Path createCog(float size) {
        final float r_min = 0.35f * size, r_max = 0.45f * size;
        final float x_cen = 0.5f * size, y_cen = 0.5f * size;
        double d_angle = 2 * Math.PI / 12;
        double start = d_angle * 0.5; // rotate by this angle
        float cos, sin;
        Path path = new Path();

        for (int i = 0; i < 6; i++) {
            cos = (float) Math.cos(i * 2 * d_angle + start);
            sin = (float) Math.sin(i * 2 * d_angle + start);
            if (i == 0) {
                path.moveTo(r_min * cos + x_cen, r_min * sin + y_cen);

            }
            path.lineTo(r_min * cos + x_cen, r_min * sin + y_cen);
            path.lineTo(r_max * cos + x_cen, r_max * sin + y_cen);
            cos = (float) Math.cos((i * 2 + 1f) * d_angle + start);
            sin = (float) Math.sin((i * 2 + 1f) * d_angle + start);
            path.lineTo(r_max * cos + x_cen, r_max * sin + y_cen);
            path.lineTo(r_min * cos + x_cen, r_min * sin + y_cen);
        }
        path.close();
        path.addCircle(x_cen, y_cen, 0.12f * size, Path.Direction.CCW);
        path.close();
        path.setFillType(Path.FillType.EVEN_ODD);
        return path;
    }
    
    public Path getCogLike(float size, int num) { // regular polygon with num corners, centered in a size by size square
        final float g = 0.6f;
        // The circumradius is 0.45 * 0.6 = 0.27 of size, and the first corner sits straight above
        // the centre.
        final float r = 0.45f * g * size;
        final float c = 0.5f * size;
        final double angle = 2 * Math.PI / num, diff = Math.PI / 2;
        PointF p;
        Path path = new Path();
        for (int i=0;i<num;i++) {
            p = new PointF((float) (c + Math.cos(i * angle - diff) * r), (float) (c + Math.sin(i * angle - diff) * r));
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        path.close();
        return path;
    }
    /**
     * 2 * num vertices pi / num apart alternate radii 0.441w and 0.2744w starting at the top, so
     * num = 5 gives ten vertices 36 degrees apart; g keeps the points slightly inside the square.
     */
    public Path getStarLike(float w, int num) { // returns star centered in a w by w square
        final float g=0.98f;
        final float rOuter = 0.45f * g * w, rInner = 0.28f * g * w;
        final float c=0.5f*w;
        final double angle = Math.PI / num, diff = Math.PI / 2;
        double r;
        PointF p;
        Path path = new Path();
        int dnum=2*num;
        for (int i=0;i<dnum;i++) {
            r = ((i & 1) == 0) ? rOuter : rInner;
            p = new PointF((float) (c + Math.cos(i * angle - diff) * r), (float) (c + Math.sin(i * angle - diff) * r));
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        path.close();
        return path;
    }
    
    /**
     * Centres the whole string by summing per-character widths and starting at (w - sum) / 2, then
     * draws each character centred on its own midpoint, with colours cycling through text_cols.
     * Example: "AB" with widths 20 and 30 and w = 100 gives sum 50 and start 25, so A is centred
     * at 35 and B at 60.
     */
    public Bitmap drawToptext(int w, int h, String text) {
        final int w_pot=nextPOT(w);
        final int h_pot=nextPOT(h);
        final Bitmap res = Bitmap.createBitmap(w_pot, h_pot, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(res);
        texter.setTypeface(tf);
        texter.setTextAlign(Paint.Align.CENTER);
        texter.setTextSize(0.5f*h);
        texter.setColor(Color.WHITE);
        final int size=text.length();
        float sum=0,start;
        float[] widths=new float[size];
        int i;
        
        for (i=0;i<size;i++) {
            widths[i]=texter.measureText(text,i,i+1);
            sum+=widths[i];
        }
        start=0.5f*(w-sum);
        float f,y;
        f=0.72f*h; y=0.7f*h;
        for (i=0;i<size;i++) {
            texter.setColor(text_cols[i%text_cols.length]);
            can.drawText(text.substring(i,i+1),start+0.5f*widths[i],y, texter);
            start+=widths[i];
        }
        texter.setTypeface(tf);
        // Clears any shadow layer on texter.
        texter.setShadowLayer(0,0,0,0);
        return res;
    }
    
    
}
