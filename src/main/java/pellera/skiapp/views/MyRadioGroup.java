/*
 * A LinearLayout that acts as a radio group for checkable views at any depth. Each added child is
 * searched, and every Checkable found is recorded in checkables. Each one also gets a click
 * listener that checks it and unchecks all the others.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MyRadioGroup extends LinearLayout
{
    ArrayList<View> checkables = new ArrayList<View>();

    public MyRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A Checkable is registered without looking inside it; any other ViewGroup is searched
     * recursively for Checkables.
     */
    private void registerView(View v)
    {
        if(v instanceof Checkable)
        {
            checkables.add(v);

            v.setOnClickListener(new CheckableClickListener(this));
        }
        else if(v instanceof ViewGroup)
        {
            registerChildren((ViewGroup)v);
        }
    }

    private void registerChildren(ViewGroup v)
    {
        for(int i=0; i<v.getChildCount(); i++)
            registerView(v.getChildAt(i));
    }

    /**
     * LinearLayout's other addView overloads and layout inflation end in this one. Registering
     * after super.addView therefore catches children declared in XML as well.
     */
    @Override
    public void addView(View v, int index, ViewGroup.LayoutParams params)
    {
        super.addView(v, index, params);
        registerView(v);
    }
}
