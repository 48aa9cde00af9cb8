/*
 * Lists the About entries and acts on the one tapped. Three entries open a raw-file viewer, one
 * opens a video page, one opens the FAQ page and one composes a support email. onCreateView builds
 * the item list in a fixed order, and onPageSelected maps a tapped position back to that order
 * through the three static positions. onStart attaches the adapter and layout manager on each
 * start but adds the divider only once.
 */
package app.ui.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.donation.payment.ui.AboutAdapter;
import ui.base.BaseFragment;
import app.network.api.PageSelectionListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.TitleAndFileID;

public class AboutFragment extends BaseFragment implements PageSelectionListener {

    /**
     * Left at 0, the index of the stewardship videos entry. faqPosition and emailPosition match
     * the FAQ and email entries at indexes 4 and 5, so reordering the items means changing these
     * too.
     */
    private static int stewardshipVideosPosition;
    private static int faqPosition = 4;
    private static int emailPosition = 5;
    private RecyclerView recyclerView;
    private List<TitleAndFileID> items;


    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPageSelected(int position) {
        // Positions that none of the three checks claims fall through to a raw file. For example,
        // position 2 pushes a RawFileFragment for the Canada privacy policy.
        if(position == stewardshipVideosPosition){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.url_vimeo_showcase)));
            startActivity(intent);

        } else if(position == faqPosition) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_faq))));
        } else if(position == emailPosition) {
            sendSupportEmail();
        } else {
            RawFileFragment fragment = new RawFileFragment();
            fragment.item = items.get(position);
            TabFragmentManager.getInstance().pushFragment(2, fragment);
        }
    }

    public void sendSupportEmail() {

        String toEmail = getString(R.string.help_usa_email);
        // SENDTO with a URI built from the R.string.mail_to scheme and the help address as
        // recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts (getString(R.string.mail_to), toEmail, null));

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_request));

        // The body starts with three blank lines for the user's own text, followed by the
        // separation line, " Android " with the OS release, and then the app version on the next
        // line.
        String text = "\n\n\n" + getString(R.string.separation_line);
        text += " Android " + Build.VERSION.RELEASE;
        text += "\n" + MiscUtils.getAppVersion();
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        } catch (ActivityNotFoundException exc) {
            showMessage(R.string.no_email_app);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // negative ids mark entries that are not backed by a raw file
        items = new ArrayList<>();
        // The insertion order sets each entry's position, and onPageSelected depends on it.
        items.add(new TitleAndFileID(getString(R.string.stewardship_videos), -3));
        items.add(new TitleAndFileID(getString(R.string.privacy_policy), R.raw.privacy_policy));
        items.add(new TitleAndFileID(getString(R.string.privacy_policy_canada), R.raw.privacy_policy_canada));
        items.add(new TitleAndFileID(getString(R.string.open_source_licenses), R.raw.licenses));
        items.add(new TitleAndFileID(getString(R.string.frequently_asked_questions), -1));
        items.add(new TitleAndFileID(getString(R.string.email_support), -2));
        recyclerView = view.findViewById(R.id.about_recycler_view);

        TextView versionNumber = view.findViewById(R.id.about_version_number);
        versionNumber.setText(MiscUtils.getAppVersion());

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is built on every start from the items made in onCreateView.
        AboutAdapter adapter = new AboutAdapter(getContext(), items, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // the view outlives a stop, and keeps the divider of the first start
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(divider);
        }
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.about_adventist_giving);
    }
}
