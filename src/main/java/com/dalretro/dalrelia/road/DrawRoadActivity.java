/*
 * Lets the user trace a track with one finger, draws it on an offscreen bitmap shown through a
 * SurfaceView, and encodes it as a fixed 56 byte direction array. Touch events drive a three-state
 * cycle: down starts a stroke in state 0, moves append points and add to the total length in state
 * 1, and up switches to state 2 and shows the yes and no buttons. No clears the drawing and
 * returns to state 0. Yes asks for a name, then calculatePoint resamples the stroke into 23 equal
 * steps, sorts each into straight or a turn matched to one of the RadiusComputer entries built in
 * onCreate, writes one byte pair per step, and hands name, bytes and bitmap to RoadService. Every
 * heading uses calculateAngle's convention of 0 at screen-up, growing clockwise.
 */
package com.dalretro.dalrelia.road;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.R;
import com.dalretro.dalrelia.common.AppCompatActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawRoadActivity extends AppCompatActivityBase {
    /**
     * A screen position in pixels, used both for raw touch samples and for resampled points.
     */
    class DrawPoint{
        float x;
        float y;
    }
    private SurfaceView sf = null;
    private Paint drawPaint = null, resultPaint = null, hintPaint = null;
    private Canvas   bitmapCanvas;
    private Bitmap   bitmap;
    /**
     * Raw touch samples of the current stroke; idx is the index of the last filled entry, and
     * entry 0 is the down position.
     */
    private DrawPoint[] dPoints = new DrawPoint[2048];
    /**
     * Rebuilt path: entry 0 is a synthetic point one pixel from the start, entry 1 is the start,
     * and entries 2 to 24 hold one point per resampled step.
     */
    private DrawPoint[] runPoints = new DrawPoint[55];
    private int idx = 0, pointIdx = 0;
    /**
     * Summed length of all recorded segments in pixels; calculatePoint divides it into 23 steps.
     */
    private float distance = 0;
    /**
     * Output bytes: indexes 0 to 8 hold fixed leading values, 9 to 54 hold 23 pairs of turn byte
     * and length byte, and 55 holds a fixed last value.
     */
    private byte direction[] = new byte[56];
    private TextView nobtn, yesbtn;
    /**
     * state 0 waits for a new stroke, 1 means drawing is in progress, and 2 means the stroke is
     * finished and waiting for the yes or no button.
     */
    private int state = 0, bgColor;
    /**
     * Display width in pixels; it scales both the radius table and the length byte in
     * fillDirection.
     */
    private int screenWidth = 720;

    /**
     * fillDirection offsets turn bytes from DIR_CENTER: a left turn adds the table angle, a right
     * turn subtracts it.
     */
    private static final byte DIR_CENTER = (byte)0x3E;
    private static final byte DIR_LEFT   = (byte)0x64;
    private static final byte DIR_RIGHT  = (byte)0x00;

    private static final String TAG = "DrawRoad";

    private Handler mHandler = new Handler();
    private EditText editText = null;

    private List<RadiusComputer> computers = new ArrayList<RadiusComputer>();
    /**
     * Each row holds an angle plus the two numbers passed to RadiusComputer.load as c and h;
     * onCreate builds one RadiusComputer per row, in this order.
     */
    private int radiusMap[][] = {
        {9, 850, 60},
        {14, 850, 95},
        {21, 850, 140},
        {27, 850, 220},
        {33, 850, 300},
        {39, 850, 400},
        {44, 700, 320},
        {50, 620, 300},
        {55, 600, 300},
        {61, 550, 300}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_road);

        bgColor = getResources().getColor(R.color.roadColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        sf = findViewById(R.id.canvas_sf);
        sf.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The bitmap matches the surface size and holds the whole drawing, and every
                // redraw copies it to the surface; bitmapCanvas exists only from this point on.
                bitmap = Bitmap.createBitmap(sf.getWidth(), sf.getHeight(), Bitmap.Config.ARGB_8888);
                // Get a bitmap canvas to draw on
                bitmapCanvas = new Canvas(bitmap);
                clearDraw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // The display width is read before the RadiusComputer list is built below, because load
        // scales each radius by it; 720 is used when the size reports zero.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        size.x = 0;
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        if (screenWidth == 0) screenWidth = 720;

        drawPaint = new Paint();
        drawPaint.setColor(getResources().getColor(R.color.colorPrimaryBg));
        drawPaint.setStrokeWidth(4);
        resultPaint = new Paint();
        resultPaint.setColor(getResources().getColor(R.color.colorLine2));
        resultPaint.setStrokeWidth(4);
        hintPaint = new Paint();
        hintPaint.setColor(getResources().getColor(R.color.colorLine3));
        resultPaint.setStrokeWidth(4);

        nobtn = findViewById(R.id.btn_no);
        yesbtn = findViewById(R.id.btn_yes);
        yesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popSave();
            }
        });
        nobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dropping back to state 0 lets the next ACTION_DOWN start a fresh stroke, and idx
                // is reset there.
                state = 0;
                distance = 0;
                clearDraw();
                yesbtn.setVisibility(View.GONE);
                nobtn.setVisibility(View.GONE);
            }
        });
        Toast.makeText(this, R.string.road_toast_draw_track, Toast.LENGTH_SHORT).show();

        // Example: the first row 9, 850, 60 on a 720 pixel screen gives a RadiusComputer with
        // angle 9 and a radius of about 871.3.
        for (int i = 0; i < radiusMap.length; i ++) {
            RadiusComputer computer = new RadiusComputer();
            computer.load(radiusMap[i][0], radiusMap[i][1], radiusMap[i][2], screenWidth, 5);
            computers.add(computer);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*
    * 根据角度寻找合适的半径
    * */
    private RadiusComputer findBestComputer(float angle, float distance) {
        // Picks the entry whose arc length for the turn angle lies closest to distance; on a tie
        // the earlier entry wins because the comparison is strict, and the large starting min lets
        // the first entry be taken.
        int idx = 0, count = computers.size();
        float min = 100000.0f;
        for (int i = 0; i < count; i ++) {
            float radius = computers.get(i).calculateRadius(angle);
            float d = radius - distance;
            if (d < 0) d = -d;
            if (min > d) {
                min = d;
                idx = i;
            }
        }
        return computers.get(idx);
    }

    private void popSave() {
        // Kept in a field so calculatePoint can read the entered name when it saves.
        editText = new EditText(this);
        new AlertDialog.Builder(this)
            .setTitle(R.string.road_enter_track_name)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(editText)
            .setPositiveButton(R.string.road_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Encodes and saves the stroke first; finish is called only after
                    // calculatePoint returns.
                    calculatePoint();
                    finish();
                    Toast.makeText(DrawRoadActivity.this, R.string.road_saving, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.road_cancel, null)
            .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //判断触摸点的点击事件
        switch (event.getAction()) {
            //点击屏幕后离开
            case MotionEvent.ACTION_UP:
            {
                // Only a stroke in progress can end; up events in states 0 and 2 are ignored.
                if (state != 1) break;
                state = 2;
                yesbtn.setVisibility(View.VISIBLE);
                nobtn.setVisibility(View.VISIBLE);
                pointIdx = 0;
                break;
            }
            //点击屏幕的一刹那
            case MotionEvent.ACTION_DOWN:
            {
                // A new stroke starts only from state 0, so after lifting the finger the user must
                // press yes or no first.
                if (state != 0) break;
                Log.d(TAG, "start:" + event.getX() + " " + event.getY());
                // Starting idx at 0 overwrites the previous stroke from the beginning.
                idx = 0;
                pointIdx = 0;
                dPoints[idx] = new DrawPoint();
                dPoints[idx].x = event.getX();
                dPoints[idx].y = event.getY();
                state = 1;
                // Wipes only the offscreen bitmap; the surface shows the change on the next
                // drawLine.
                bitmapCanvas.drawColor(bgColor);
                break;
            }
            //在屏幕中移动时
            case MotionEvent.ACTION_MOVE:
            {
                if (state != 1) break;
                //没移动则不会重画
                if (event.getX() == dPoints[idx].x && event.getY() == dPoints[idx].y) return true;
                //刚刚在记录中的点被忽略掉
                if (++ pointIdx < 2) return true;
                Log.d(TAG, "move:" + event.getX() + " " + event.getY());

                // dPoints starts with 2048 entries and doubles when a long stroke fills it.
                if (idx + 1 == dPoints.length) dPoints = Arrays.copyOf(dPoints, dPoints.length * 2);
                dPoints[++ idx] = new DrawPoint();
                dPoints[idx].x = event.getX();
                dPoints[idx].y = event.getY();
                // Example: moving from (100,200) to (103,204) adds sqrt(9+16) = 5 pixels to
                // distance.
                float a = dPoints[idx].x - dPoints[idx - 1].x, b = dPoints[idx].y - dPoints[idx - 1].y;
                distance += Math.sqrt(a * a + b * b);
                drawLine();
                break;
            }
        }
        return true;
    }

    private void drawLine() {
        //点击移动直接连线
        bitmapCanvas.drawLine(dPoints[idx - 1].x, dPoints[idx - 1].y, dPoints[idx].x, dPoints[idx].y, drawPaint);

        // lockCanvas can give null when the surface is not available; the drawing call then throws
        // inside the try and the error is printed, and unlockCanvasAndPost runs only for a canvas
        // that was actually locked.
        Canvas canvas = null;
        try {
            canvas = sf.getHolder().lockCanvas();
            // The whole bitmap is copied each time, so the surface shows every segment drawn so
            // far.
            canvas.drawBitmap(bitmap, 0 ,0, drawPaint);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null){
                sf.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private void clearDraw() {
        //用背景色重新填充并绘制
        bitmapCanvas.drawColor(bgColor);
        // Same lock, copy and post sequence as drawLine, showing the freshly filled bitmap.
        Canvas canvas = null;
        try {
            canvas = sf.getHolder().lockCanvas();
            canvas.drawBitmap(bitmap, 0 ,0, drawPaint);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null){
                sf.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private DrawPoint getNextDistancePoint(DrawPoint dp0, DrawPoint dp1, float distance) {
        // Moves distance pixels from dp0 along the heading toward dp1 and returns a new point; dp1
        // only sets the direction.
        DrawPoint dp = new DrawPoint();

        //获取两点连线的方向角
        float angle = calculateAngle(dp0, dp1);
        double v = 0;
        // Angles follow calculateAngle: 0 is up (screen y decreasing), growing clockwise; each
        // quadrant uses the folded angle, with signs set for screen coordinates.
        if (angle <= 90) {
            // Example: angle 30 and distance 10 give x plus 5 and y minus about 8.66, which is up
            // and to the right.
            v = Math.toRadians(angle);
            dp.x = dp0.x + (float) Math.sin(v) * distance;
            dp.y = dp0.y - distance * (float) Math.cos(v);
        }else if (angle <= 180) {
            v = Math.toRadians(180 - angle);
            dp.x = dp0.x + (float) Math.sin(v) * distance;
            dp.y = dp0.y + distance * (float) Math.cos(v);
        } else if (angle <= 270) {
            v = Math.toRadians(angle - 180);
            dp.x = dp0.x - (float) Math.sin(v) * distance;
            dp.y = dp0.y + distance * (float) Math.cos(v);
        } else {
            v = Math.toRadians(360 - angle);
            dp.x = dp0.x - (float) Math.sin(v) * distance;
            dp.y = dp0.y - distance * (float) Math.cos(v);
        }
        return dp;
    }

    private void fillDirection(int idx, boolean left, int angle, float distance) {
        // Writes one step into direction at idx and idx+1. Example: left with angle 9 gives 0x3E +
        // 9 = 71, and right with 9 gives 53; a left turn is capped at 0x78 and a right turn
        // floored at 0.
        int dir;
        if (left) {
            dir = DIR_CENTER + angle;
            if (dir > 0x78) dir = 0x78;
        } else {
            dir = DIR_CENTER - angle;
            if (dir < 0) dir = 0;
        }
        direction[idx] = (byte)dir;

        // The length byte is ten times the step length measured in units of screenWidth/5; on a
        // 720 pixel screen a 144 pixel step gives 144*5/720*10 = 10.
        dir = (int)((distance * 5 / screenWidth) * 10);
        direction[idx + 1] = (byte) dir;
    }

    private void calculatePoint() {

        // runPointIdx starts at 2 because entries 0 and 1 are the synthetic and real start points.
        int i, runPointIdx = 2;
        DrawPoint curPoint = null, lastPoint;

        //数据头与结尾标记
        direction[0] = (byte)0xAA;
        direction[1] = 0x05;
        direction[2] = 0x00;
        direction[3] = 0x33;
        direction[4] = 0x28;
        direction[5] = DIR_CENTER;
        direction[6] = 0x06;
        direction[7] = DIR_CENTER;
        direction[8] = 0x04;
        direction[55] = (byte)0x55;

        //间隔
        float dx, step0, angle1, angle0 = 0, Lstep, segmentLen = -1;
        int dIdx = 0;
        // Splits the stroke, less 5 pixels, into 23 equal steps, one per byte pair written by the
        // loop; for example, a 925 pixel stroke gives 40 pixel steps.
        dx = (distance - 5) / 23;
        step0 = dx;
        // With fewer than four recorded points only the fixed bytes are written, and the state
        // reset, button hiding and save below are skipped.
        if (idx < 3) return;
        runPoints[1] = dPoints[0];
        lastPoint = dPoints[0];
        // i runs over 9, 11, ..., 53, which makes 23 steps, the last one ending at index 54 just
        // before the final byte.
        for (i = 9; i < 55; i += 2) {
            dx = step0;
            // Walks along dPoints: a segmentLen of -1 means the next segment must be measured from
            // its start, and whole segments shorter than the remaining dx are subtracted and
            // skipped until the step ends inside one.
            while (true) {
                if (segmentLen < 0) {
                    segmentLen = pointDistance(dPoints[dIdx], dPoints[dIdx + 1]);
                    curPoint = dPoints[dIdx];
                }
                if (dx > segmentLen) {
                    dx -= segmentLen;
                    segmentLen = -1;
                    dIdx ++;
                } else break;
            }

            // segmentLen keeps what is left of the current segment, and curPoint advances from the
            // previous sample, so the next step continues from here.
            segmentLen -= dx;
            curPoint = getNextDistancePoint(curPoint, dPoints[dIdx + 1], dx);
            // angle1 and Lstep describe the straight chord from the previous sample to this one.
            angle1 = calculateAngle(lastPoint, curPoint);
            Lstep = pointDistance(lastPoint, curPoint);

            // Before the first step there is no earlier heading, so a point one pixel away stands
            // in for one: 180 (down) if the first sample is lower on the screen, otherwise 0 (up).
            if (i == 9) {
                runPoints[0] = new DrawPoint();
                if (curPoint.y > runPoints[1].y) {
                    runPoints[0].x = runPoints[1].x;
                    runPoints[0].y = runPoints[1].y - 1;
                    angle0 = 180;
                } else {
                    runPoints[0].x = runPoints[1].x;
                    runPoints[0].y = runPoints[1].y + 1;
                    angle0 = 0;
                }
                Log.i(TAG, "angle1:" + angle1 + " angle0:" + angle0);
            }

            // The turn is the smaller angle between the two headings; for example, 350 and 10 give
            // 340, which folds to 20. Under 5 degrees counts as straight and is written as a left
            // byte with angle 0 and the chord length.
            dx = angle1 - angle0;
            if (dx < 0) dx = -dx;
            if (dx > 180) dx = 360 - dx;
            if (dx < 5) {
                runPoints[runPointIdx] = new DrawPoint();
                calculateNextPoint(runPoints[runPointIdx - 1], angle0, runPoints[runPointIdx], Lstep);
                fillDirection(i, true, 0, Lstep);
            } else {
                // Takes the radius entry whose arc for this turn angle best matches the chord
                // length; rlen is that arc length, the same value calculateRadius returns.
                RadiusComputer c = findBestComputer(dx, Lstep);
                float ir = c.radius;
                float rlen = (float) (dx * Math.PI * ir / 180.0);

                float midAngle;
                float goTmp = 0;

                // Headings grow clockwise, so a smaller new heading without wrapping is a left
                // turn, and a difference of 180 or more means the turn crosses 0 and the side
                // flips. Example: angle0 350 and angle1 10 give goTmp 20, a midAngle of 360 that
                // wraps to 0, and a right turn.
                if (angle0 > angle1) {
                    goTmp = angle0 - angle1;
                    if (goTmp < 180) {
                        midAngle = angle1 + goTmp / 2;
                        fillDirection(i, true, c.angle, rlen);
                    } else {
                        goTmp = angle1 + 360 - angle0;
                        midAngle = angle0 + goTmp / 2;
                        if (midAngle >= 360) midAngle -= 360;
                        fillDirection(i, false, c.angle, rlen);
                    }
                } else {
                    goTmp = angle1 - angle0;
                    if (goTmp < 180) {
                        midAngle = angle0 + goTmp / 2;
                        fillDirection(i, false, c.angle, rlen);
                    } else {
                        goTmp = angle0 + 360 - angle1;
                        midAngle = angle1 + goTmp / 2;
                        if (midAngle >= 360) midAngle -= 360;
                        fillDirection(i, true, c.angle, rlen);
                    }
                }

                //计算弦长
                double s = Math.sin(Math.toRadians(dx / 2));
                // The rebuilt point follows the chord of the chosen arc, 2 * radius * sin(turn/2),
                // laid along the middle heading; for example, radius 871.3 and a 20 degree turn
                // give about 302.6.
                runPoints[runPointIdx] = new DrawPoint();
                calculateNextPoint(runPoints[runPointIdx - 1], midAngle, runPoints[runPointIdx], (float)(s * ir * 2));
            }

            runPointIdx ++;
            // The current heading becomes the reference for the next step's turn.
            angle0 = angle1;
            lastPoint = curPoint;
        }
        // Returning to state 0 and hiding the buttons readies the screen for a new stroke.
        state = 0;
        distance = 0;
        yesbtn.setVisibility(View.GONE);
        nobtn.setVisibility(View.GONE);

        drawPaint.setTextSize(26f);
        Canvas canvas = null;
        try {
            canvas = sf.getHolder().lockCanvas();
            canvas.drawBitmap(bitmap, 0 ,0, resultPaint);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null){
                sf.getHolder().unlockCanvasAndPost(canvas);
            }
        }

        // Passes the typed name, the 56 byte array and the drawn bitmap to RoadService; editText
        // is set by popSave before this runs.
        RoadService.getInstance().saveDrawRoad(editText.getText().toString(), direction, bitmap);
        // Clears the canvas after four seconds so the saved result stays visible a while, unless
        // the screen is closed by then (onDestroy drops it).
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearDraw();
                Toast.makeText(DrawRoadActivity.this, R.string.road_you_can_continue_to_draw_a_new_track, Toast.LENGTH_SHORT).show();
            }
        }, 4000);
    }

    //两点的距离
    public float pointDistance(DrawPoint A, DrawPoint O)
    {
        float x, y;
        x = A.x - O.x;
        y = A.y - O.y;
        return (float)Math.sqrt(x*x + y*y);
    }

    //计算下一个点
    public void calculateNextPoint(DrawPoint A, float angle, DrawPoint ToA, float distance) {
        // Uses the same heading convention and quadrant split as getNextDistancePoint, but writes
        // the result into ToA instead of allocating a new point.
        double v = 0;
        if (angle <= 90) {
            v = Math.toRadians(angle);
            ToA.x = A.x + (float) Math.sin(v) * distance;
            ToA.y = A.y - distance * (float) Math.cos(v);
        } else if (angle <= 180) {
            v = Math.toRadians(180 - angle);
            ToA.x = A.x + (float) Math.sin(v) * distance;
            ToA.y = A.y + distance * (float) Math.cos(v);
        } else if (angle <= 270) {
            v = Math.toRadians(angle - 180);
            ToA.x = A.x - (float) Math.sin(v) * distance;
            ToA.y = A.y + distance * (float) Math.cos(v);
        } else {
            v = Math.toRadians(360 - angle);
            ToA.x = A.x - (float) Math.sin(v) * distance;
            ToA.y = A.y - distance * (float) Math.cos(v);
        }
    }

    //计算夹角
    public float calculateAngle(DrawPoint A, DrawPoint B, DrawPoint C)
    {

        // Gives the angle at A between the rays to B and C from the dot product, in 0 to 180
        // degrees, or -1 when B or C equals A because the lengths then multiply to zero.
        float x1 = B.x - A.x;
        float y1 = B.y - A.y;
        float x2 = C.x - A.x;
        float y2 = C.y - A.y;
        float d1 = (float) Math.sqrt(x1 * x1 + y1 * y1);
        float d2 = (float) Math.sqrt(x2 * x2 + y2 * y2);
        float d = d1 * d2;
        if (d == 0)
        {
            return -1;
        }
        float dot = x1 * x2 + y1 * y2;
        return (float) Math.toDegrees(Math.acos(dot / d));
    }

    public int calculateAngle(DrawPoint O, DrawPoint A) {
        // Heading from O to A in whole degrees, 0 pointing up the screen and growing clockwise, so
        // the result lies in 0..359.
        if (A.y <= O.y && A.x >= O.x)
        {//第一象限
            // Example: O (0,0) and A (10,-10) give 45, while A (10,10) falls to the next branch
            // and gives 135; equal points give atan of NaN, which Java casts to 0.
            return (int) Math.toDegrees(Math.atan((A.x - O.x) / (O.y - A.y)));
        }
        if (A.y >= O.y && A.x >= O.x)
        {//第二象限
            // Boundary cases fall to the earlier branch: straight down with equal x gives atan of
            // +infinity, which is 90, plus 90 for 180.
            return (int) Math.toDegrees(Math.atan((A.y - O.y) / (A.x - O.x))) + 90;
        }
        if (A.y >= O.y && A.x <= O.x)
        {//第三象限
            return (int) Math.toDegrees(Math.atan((O.x - A.x) / (A.y - O.y))) + 180;
        }
        return (int) Math.toDegrees(Math.atan((O.y - A.y) / (O.x - A.x))) + 270;
    }
}
