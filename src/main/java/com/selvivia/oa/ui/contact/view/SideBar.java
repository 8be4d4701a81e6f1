/*
 * A vertical index strip of 'A' to 'Z' plus '#' that drives a ListView of contacts and follows it.
 * A touch maps the finger's y to a letter slot, highlights it, shows the letter in a floating
 * overlay TextView and jumps the list to that letter's row through the adapter's
 * getPositionForSection. In the other direction, the scroll listener installed by setListView
 * reads the top visible contact's sort key and highlights its initial. Both paths write
 * currentItem, which onDraw reads. Touches do nothing until setListView is called, and the list's
 * adapter, wrapped or not, must be a ContactAdapter.
 */
package com.selvivia.oa.ui.contact.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.ui.contact.adapter.ContactAdapter;
import com.selvivia.oa.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.List;

public class SideBar extends View implements View.OnTouchListener {

    /**
     * Index into letters of the highlighted slot; touches and scrolling write it, onDraw reads it.
     */
    private int currentItem = 0;
    private ListView listView;
    /**
     * Holds 27 entries, 'A' to 'Z' and then '#'; each slot's height is the measured height divided
     * by this count.
     */
    private List<Character> letters;
    /**
     * Floating letter shown in its own window while a finger is on the strip.
     */
    private TextView mDialogText;
    private WindowManager mWindowManager;
    private int unSelectColor = 0xFF5C5F66;
    private int selectColor = 0xFFFF5B0B;

    private Context context;

    public SideBar(Context ctx) {
        this(ctx, null);
    }

    public SideBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        context = ctx;
        init();
    }

    private void init() {

        letters = toList(new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#'});

        mDialogText = (TextView) LayoutInflater.from(context).inflate(R.layout.text_dialog, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // A separate application window, neither focusable nor touchable, so it shows the letter
        // without taking input from the screen beneath; it is added once per instance here.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);

        setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The overlay window goes with the view, so it does not outlive the screen.
        mWindowManager.removeView(mDialogText);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        // The height is divided as integers before it becomes a float: a 540 px strip gives 540 /
        // 27 = 20 px per letter.
        float widthCenter = getMeasuredWidth() / 2;
        float height = getMeasuredHeight() / letters.size();

        for (int i = 0; i < letters.size(); i++) {

            if (currentItem == i) {
                paint.setColor(selectColor);
            } else {
                paint.setColor(unSelectColor);
            }

            // Baselines sit at the bottom of each slot, centred across the width: with 20 px slots
            // 'A' is drawn at y 20 and '#' at y 540.
            canvas.drawText(String.valueOf(letters.get(i)), widthCenter, (i + 1) * height, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Without a list the touch is still consumed, so nothing else reacts to it.
        if (null == listView) {
            return true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                final int y = (int) event.getY();
                // With 20 px slots, y 65 gives 65 / 20 = 3, the letter 'D'; y 560 gives 28 and is
                // clamped to 26, '#'; y -25 gives -1 and is clamped to 0.
                currentItem = y / (getMeasuredHeight() / letters.size());

                if (currentItem >= letters.size()) {
                    currentItem = letters.size() - 1;
                } else if (currentItem < 0) {
                    currentItem = 0;
                }

                mDialogText.setText(String.valueOf(letters.get(currentItem)));

                mDialogText.setVisibility(View.VISIBLE);

                ContactAdapter adapter = null;
                // A list with header or footer views wraps its adapter, so the ContactAdapter is
                // taken from inside the wrapper.
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter hAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    adapter = (ContactAdapter) hAdapter.getWrappedAdapter();
                } else {
                    adapter = (ContactAdapter) listView.getAdapter();
                }

                int listIndex = adapter.getPositionForSection(letters.get(currentItem));
                // -1 means the adapter has no list yet, and the list stays where it is.
                if (listIndex != -1) {
                    listView.setSelection(listIndex);
                }
                // Redraws so the highlight moves to the touched letter.
                invalidate();

                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger hides only the overlay; the highlight stays on the last
                // letter.
                mDialogText.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // Returning true for every action keeps the gesture's later MOVE and UP events coming to
        // this view.
        return true;
    }

    /**
     * Replaces any scroll listener the list already had.
     */
    public void setListView(ListView list) {
        listView = list;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                ContactAdapter adapter = null;
                if (view.getAdapter() instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter hAdapter = (HeaderViewListAdapter) view.getAdapter();
                    adapter = (ContactAdapter) hAdapter.getWrappedAdapter();
                } else {
                    adapter = (ContactAdapter) view.getAdapter();
                }

                // While the data source is missing or empty, scrolling leaves the highlight as it
                // is.
                if (adapter.getDataSource() != null && adapter.getDataSource().size() > 0) {

                    // Positions count the header rows too; while a header is the first visible
                    // row, the first contact is read.
                    ContactInfo info = adapter.getDataSource().get(
                            Math.max(firstVisibleItem - listView.getHeaderViewsCount(), 0));

                    String sortKey = HanziToPinyin.getInstance().getSortKey(info.getDisplayName()).toUpperCase();

                    // An empty sort key highlights slot 0, 'A'; otherwise the first character of
                    // the upper-cased key picks the slot.
                    if (TextUtils.isEmpty(sortKey)) {
                        currentItem = 0;
                    } else {
                        currentItem = letters.indexOf(sortKey.charAt(0));
                    }

                    invalidate();
                }
            }
        });
    }

    /**
     * Copies the chars into a new list; null or empty input returns null, not an empty list.
     */
    private List<Character> toList(char[] letters) {
        List<Character> letterList = null;
        if (null != letters && letters.length >= 1) {
            letterList = new ArrayList<Character>();
            for (char letter : letters) {
                letterList.add(letter);
            }
        }
        return letterList;
    }
}
