/*
 * Click handler shared by a MyRadioGroup's checkable views that leaves the clicked view as the
 * only checked one in the group.
 */
package pellera.skiapp.views;

import android.view.View;
import android.widget.Checkable;

final class CheckableClickListener implements View.OnClickListener
{
    private MyRadioGroup group;

    CheckableClickListener(MyRadioGroup group)
    {
        this.group = group;
    }

    @Override
    public final void onClick(View v)
    {
        // Walks the whole list, so every other entry is unchecked, including views found in nested
        // layouts.
        for(int i=0; i<group.checkables.size(); i++)
        {
            Checkable check = (Checkable)group.checkables.get(i);
            if(check == v)
                check.setChecked(true);
            else
                check.setChecked(false);
        }        
    }
}
