package mobi.ixlarel.library.core.control.floatingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A floating menu: the ActionButtons given as its children in the layout stand in a column above
 * a main button that the menu adds itself. A tap on the main button expands or collapses the
 * menu; it starts collapsed, with only the main button showing. The buttons keep their own
 * visibility, so a button hidden by code stays hidden when the menu expands.
 */
public class ActionsMenu extends LinearLayout {
    private LinearLayout _buttons;
    private ActionButton _btnMain;
    private boolean _expanded;

    public ActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Move the buttons from the layout into one holder that is shown and hidden as a whole.
        _buttons = new LinearLayout(getContext());
        _buttons.setOrientation(VERTICAL);
        _buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            _buttons.addView(child);
        }
        _buttons.setVisibility(GONE);
        addView(_buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _btnMain = new ActionButton(getContext());
        _btnMain.setImageResource(android.R.drawable.ic_input_add);
        _btnMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_expanded) collapse();
                else expand();
            }
        });
        addView(_btnMain, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void expand() {
        _expanded = true;
        _buttons.setVisibility(VISIBLE);
        // The plus turns into a cross
        _btnMain.setRotation(45);
    }

    public void collapse() {
        _expanded = false;
        _buttons.setVisibility(GONE);
        _btnMain.setRotation(0);
    }
}
