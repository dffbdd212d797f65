/*
 * A two-level category picker that returns the chosen pair to its caller as Intent extras. The
 * first list comes from GlobalValue.FIRST_CATEGORY. Tapping a regular entry loads the matching row
 * of SECOND_CATEGORY into the second list and shows its panel. The last three first-level entries
 * and the last second-level entry open a free-text dialog instead. indexFirstCategory and
 * isFirstOther record which list and entry opened the dialog, so the dialog's branch depends on
 * the latest taps. Every path ends in setResultAndFinish.
 */
package com.norveren.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norveren.business.R;
import com.norveren.business.adapter.TeaTypeAdapter;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.constant.GlobalValue;
import com.norveren.business.entry.TeaType;
import com.norveren.business.widget.JustInputDialog;
import com.norveren.business.widget.SildingFinishLayout;

public class ChooseTeaActivity extends BaseActivity {

    // title
    private RelativeLayout rl_back;

    private ListView mLvFirst;
    private ListView mLvSecond;
    private SildingFinishLayout mSildingFinishLayout;
    private RelativeLayout sildingFinishLayoutRelative;

    /**
     * mListSecond stays null until a regular first-level entry is tapped, and only then does the
     * second list get an adapter.
     */
    private TeaType[] mListFirst;
    private TeaType[] mListSecond;

    private TeaTypeAdapter mFirstAdapter;
    private TeaTypeAdapter mSecondAdapter;

    /**
     * 二级分类特例的细分选项
     */
    private String specialCategory[] = {"正炒", "消青", "拖酸"};
    /**
     * The position in mListFirst of the last regular first-level entry tapped. It pairs a
     * second-level pick with its parent and feeds the dialog's fallback branch.
     */
    private int indexFirstCategory = 0;
    /**
     * True when the text dialog came from the last first-level entry, false when it came from the
     * last second-level entry. It decides whether indexFirst 0 means a custom first-level name.
     */
    private boolean isFirstOther = true;

    @Override
    protected int findContentView() {
        return R.layout.activity_choose_tea;
    }

    @Override
    protected void findViews() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        mLvFirst = (ListView) findViewById(R.id.lv_first);
        mLvSecond = (ListView) findViewById(R.id.lv_second);
        mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        sildingFinishLayoutRelative = (RelativeLayout) findViewById(R.id.sildingFinishLayoutRelative);

        mSildingFinishLayout.setTouchView(mLvSecond);
    }

    @Override
    protected void setViews(Bundle savedInstanceState) {
        mListFirst = GlobalValue.FIRST_CATEGORY;
        mFirstAdapter = new TeaTypeAdapter(getBaseContext(), mListFirst);
        mLvFirst.setAdapter(mFirstAdapter);
    }

    @Override
    protected void registerListeners() {
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseTeaActivity.this.finish();
            }
        });
        mLvFirst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are counted from the end of the array. With 10 entries, position 9
                // opens the custom dialog, 8 passes 7 and 7 passes 6, the two fixed ids that
                // showRemarkDialog maps to its own first-level types.
                if (position == mListFirst.length - 1) {// 最后一项：自定义输入
                    isFirstOther = true;
                    showRemarkDialog(0);
                } else if (position == mListFirst.length - 2) {// 包装
                    showRemarkDialog(7);
                } else if (position == mListFirst.length - 3) {// 茶具
                    showRemarkDialog(6);
                } else {
                    // The position indexes SECOND_CATEGORY directly, so the two arrays must stay
                    // aligned row for row. A new adapter is built on every tap.
                    indexFirstCategory = position;
                    sildingFinishLayoutRelative.setVisibility(View.VISIBLE);
                    mListSecond = GlobalValue.SECOND_CATEGORY[position];
                    mSecondAdapter = new TeaTypeAdapter(ChooseTeaActivity.this, mListSecond);
                    mLvSecond.setAdapter(mSecondAdapter);
                    mSildingFinishLayout.scrollOrigin();
                }
            }
        });
        mLvSecond.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets isFirstOther false, so even with indexFirstCategory 0 the dialog takes its
                // fallback branch and keeps mListFirst[0] as the first level.
                if (position == mListSecond.length - 1) {// 最后一项：自定义输入
                    isFirstOther = false;
                    showRemarkDialog(indexFirstCategory);
                } else if (indexFirstCategory == 1 && position == 0) {// 正炒、消青、拖酸
                    showSlcDialog(indexFirstCategory, position);
                } else {
                    setResultAndFinish(mListFirst[indexFirstCategory], mListSecond[position]);
                }
            }
        });
    }

    @Override
    protected void doOtherEvents() {
    }

    /**
     * indexFirst is 0, 6, 7 or a regular first-level index. Text typed after tapping the last
     * first-level entry returns firstCode "0" with that text as firstName and an empty second
     * name. The values 6 and 7 return a fixed first type with the text as the second name, and any
     * other index returns the current first entry with the text as a second type of id "0".
     */
    private void showRemarkDialog(final int indexFirst) {
        JustInputDialog dialog = new JustInputDialog(this);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the screen closes, so it does not linger over the
                // caller.
                closeInputMethod();
                String temp = dialog.getInputText();
                if (indexFirst == 0 && isFirstOther) {
                    setResultAndFinish(new TeaType("0", temp), new TeaType("0", ""));
                } else if (6 == indexFirst) {
                    setResultAndFinish(new TeaType("6", "茶具"), new TeaType("0", temp));
                } else if (7 == indexFirst) {
                    setResultAndFinish(new TeaType("7", "包装"), new TeaType("0", temp));
                } else {
                    setResultAndFinish(mListFirst[indexFirstCategory], new TeaType("0", temp));
                }
            }
        });
        dialog.show();
    }

    private void showSlcDialog(final int indexFirst, final int indexSecond) {
        new AlertDialog.Builder(this).setTitle("请选择")
                .setItems(specialCategory, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the second entry's id and appends the picked sub-option in
                        // parentheses to its name, so a name X with which 1 becomes X followed by
                        // the second option in parentheses.
                        setResultAndFinish(mListFirst[indexFirst],
                                new TeaType(mListSecond[indexSecond].getId(), mListSecond[indexSecond].getName()
                                        + "(" + specialCategory[which] + ")"));
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 关闭输入键盘
     */
    private void closeInputMethod() {
        try {
            // Any failure, such as getCurrentFocus returning null when no view has focus, is
            // swallowed so the result is still returned.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * 返回选择结果
     */
    private void setResultAndFinish(TeaType first, TeaType second) {
        Intent intent = new Intent();
        intent.putExtra("firstName", first.getName());
        intent.putExtra("firstCode", first.getId());
        // A null second level becomes empty strings, so the caller always receives all four
        // extras.
        if (second != null) {
            intent.putExtra("secondName", second.getName());
            intent.putExtra("secondCode", second.getId());
        } else {
            intent.putExtra("secondName", "");
            intent.putExtra("secondCode", "");
        }
        // Only this path sets RESULT_OK; the back row finishes without setting a result.
        setResult(RESULT_OK, intent);
        ChooseTeaActivity.this.finish();
    }
}
