/*
 * Shows a tappable banner whose icon, text and expandable panel depend on a chosen Type, and
 * expands or collapses that panel as a sibling view in its parent. setType clears any previous
 * panel and fills the banner from shared manager data. It then builds a FanChallengeLayout or
 * FriendsLayout positioned below the banner and installs a click handler on the banner's root that
 * adds or removes that panel. The parent must be a RelativeLayout, and setType needs this view to
 * be attached already, because getParent() is cast and used to add the panel.
 */
package com.daldalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;

public class DropDownBannerLayout extends RelativeLayout
{
    private Context context;

    private RelativeLayout rootRelativeLayout;
    private ImageView iconImageView;
    private TextView bannerTextView;
    private ImageView arrowImageView;

    /**
     * Panel for the current type. It is null until setType runs and again after resetDropDown,
     * while expandableViewShown records whether it is currently a child of the parent.
     */
    private View expandableView;
    public enum Type
    {
        FanChallenge,
        Friends,
        SuperFan
    }
    public Type type;
    public boolean expandableViewShown;

    public DropDownBannerLayout(Context context) {
        super(context);
        init(context, null);
    }

    public DropDownBannerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public DropDownBannerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_drop_down_banner, this, true);
        iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
        bannerTextView = (TextView)view.findViewById(R.id.bannerTextView);
        arrowImageView = (ImageView)view.findViewById(R.id.arrowImageView);
        rootRelativeLayout = (RelativeLayout)view.findViewById(R.id.rootRelativeLayout);
    }

    //region Calling changes

    /**
     * Collapses the expandable view if shown and clears the current type.
     */
    public void resetDropDown()
    {
        if (expandableViewShown)
        {
            RelativeLayout layout = (RelativeLayout)getParent();
            // The panel is a child of the parent, not of this layout, so it has to be removed
            // there.
            layout.removeView(expandableView);
            this.expandableViewShown = false;
        }
        arrowImageView.setImageResource(R.drawable.icn_arrow_grey_down);
        expandableView = null;
        type = null;
    }

    public void setType(Type type)
    {
        // Resetting first removes a panel that is still shown, because the reference to it is
        // replaced below and could not be removed afterwards.
        resetDropDown();
        this.type = type;

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout relativeLayout = (RelativeLayout)getParent();

        // A null type throws here, because switching on an enum reads its ordinal.
        switch (type)
        {
            case FanChallenge:
            {
                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setImageResource(R.drawable.icon_fan_challenge);
                bannerTextView.setText("New Fan Challenge. Earn " +
                        FanStreamEntryManager.getInstance().activeFanChallenge.points + " pts");

                // The parent is given only so the inflater can supply layout parameters, and the
                // view is not attached; the wrapper built next adds it as its own child.
                View fanChallengeLayoutView = inflater.inflate(R.layout.layout_fan_challenge, relativeLayout, false);
                expandableView = new FanChallengeLayout(context, fanChallengeLayoutView);
                break;
            }

            case Friends:
            {
                iconImageView.setVisibility(View.GONE);
                bannerTextView.setText("You have " + UserManager.getInstance().friends.size() + " friends at the game");

                View friendsLayoutView = inflater.inflate(R.layout.layout_friends, relativeLayout, false);
                expandableView = new FriendsLayout(context, friendsLayoutView);
                break;
            }

            case SuperFan:
            {
                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setImageResource(R.drawable.icn_medallion);
                bannerTextView.setText("View prizes for today's top fans");

                // The SuperFan type shows the same fan challenge panel as FanChallenge; only the
                // icon and banner text differ.
                View fanChallengeLayoutView = inflater.inflate(R.layout.layout_fan_challenge, relativeLayout, false);
                expandableView = new FanChallengeLayout(context, fanChallengeLayoutView);
                break;
            }
        }

        RelativeLayout.LayoutParams rLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the panel below the view with id dropDownBannerLayout in the shared parent, and
        // its MATCH_PARENT height fills the rest of that parent.
        rLP.addRule(RelativeLayout.BELOW, R.id.dropDownBannerLayout);
        expandableView.setLayoutParams(rLP);

        // Each setType call installs a new listener that replaces the previous one, and the
        // listener reads expandableView only when tapped, so it acts on the current panel.
        rootRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!expandableViewShown)
                {
                    RelativeLayout layout = (RelativeLayout)getParent();
                    layout.addView(expandableView);

                    arrowImageView.setImageResource(R.drawable.icn_arrow_grey_up);
                }
                else
                {
                    RelativeLayout layout = (RelativeLayout)getParent();
                    layout.removeView(expandableView);
                    arrowImageView.setImageResource(R.drawable.icn_arrow_grey_down);
                }

                expandableViewShown = !expandableViewShown;
            }
        });
    }

    //endregion
}
