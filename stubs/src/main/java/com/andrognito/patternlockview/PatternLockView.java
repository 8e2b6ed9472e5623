// Stand-in for andrognito PatternLockView (not served here): a 3x3 grid of dots that the finger joins into a pattern.
// The listeners hear the start, each dot added, the finished pattern (on lifting the finger) and the clearing.
// View modes: 0 correct, 1 auto draw, 2 wrong (drawn red). Stealth mode draws no line.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int SIZE = 3, WRONG = 2;

    private final Dot[][] dots = new Dot[SIZE][SIZE];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode;
    private boolean stealth;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float touchX, touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dots[row][column] = new Dot(row, column);
            }
        }
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static class Dot {
        private final int row, column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = 0;
        drawing = false;
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    public void setInStealthMode(boolean stealth) {
        this.stealth = stealth;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = 0;
                drawing = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    private void addDotAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth, dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        Dot dot = dots[row][column];
        if (dx * dx + dy * dy <= radius * radius && !pattern.contains(dot)) {
            pattern.add(dot);
            for (PatternLockViewListener listener : listeners) {
                listener.onProgress(new ArrayList<>(pattern));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        int color = viewMode == WRONG ? 0xFFF44336 : 0xFF3F51B5;
        paint.setColor(color);
        if (!stealth) {
            for (int i = 1; i < pattern.size(); i++) {
                Dot a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight,
                        (b.column + 0.5f) * cellWidth, (b.row + 0.5f) * cellHeight, paint);
            }
            if (drawing && !pattern.isEmpty()) {
                Dot last = pattern.get(pattern.size() - 1);
                canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight, touchX, touchY, paint);
            }
        }
        float radius = Math.min(cellWidth, cellHeight) * 0.1f;
        for (Dot[] row : dots) {
            for (Dot dot : row) {
                paint.setColor(!stealth && pattern.contains(dot) ? color : 0xFF9E9E9E);
                canvas.drawCircle((dot.column + 0.5f) * cellWidth, (dot.row + 0.5f) * cellHeight, radius, paint);
            }
        }
    }
}
