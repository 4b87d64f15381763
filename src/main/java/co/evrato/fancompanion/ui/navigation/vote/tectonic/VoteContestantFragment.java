/*
 * Shows one image loaded with Picasso. The URL travels through the arguments bundle set in
 * newInstance, is read back in onCreate and is used in onViewCreated. The fragment must therefore
 * be built through newInstance, or getArguments returns null in onCreate.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.views.AspectRatioImageView;

import com.squareup.picasso.Picasso;

public class VoteContestantFragment extends Fragment {

    private String imageUrl;

    /**
     * Keeping the URL in the arguments rather than a field lets it survive the framework
     * recreating the fragment through its no-argument constructor.
     */
    public static VoteContestantFragment newInstance(String imageUrl) {
        VoteContestantFragment fragment = new VoteContestantFragment();
        Bundle arguments = new Bundle();
        arguments.putString("imageUrl" , imageUrl);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments().getString("imageUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vote_contestant, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView itemImage = view.findViewById(R.id.item_image);
        // An AspectRatioImageView gets a fixed 0.75 ratio, centre crop and a 1200x900 decode,
        // which is the same 4:3 shape (900 / 1200 = 0.75). A plain ImageView gets the image
        // without resizing.
        if (itemImage instanceof AspectRatioImageView) {
            ((AspectRatioImageView) itemImage).setAspectRatio(0.75f);
            itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getContext()).load(UrlTools.fixUrl(imageUrl)).resize(1200, 900).into(itemImage);
        }
        else {
            Picasso.with(getContext()).load(UrlTools.fixUrl(imageUrl)).into(itemImage);
        }
    }
}
