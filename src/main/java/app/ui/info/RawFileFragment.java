package app.ui.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mukesh.MarkdownView;

import java.io.InputStream;

import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.models.TitleAndFileID;

/**
 * View a raw file from res/raw
 */
public class RawFileFragment extends BaseFragment {

    /**
     * The caller must set this before the fragment starts, because onStart and getScreenName read
     * it without a null check.
     */
    public TitleAndFileID item;
    private MarkdownView markdownView;

    public RawFileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_raw_file_view, container, false);
        markdownView = view.findViewById(R.id.markdown_view);
        // Links in the rendered markdown open in the browser.
        markdownView.setOpenUrlInBrowser(true);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        showProgressDialogRes(R.string.loading, 1250);

        // The whole resource is read in one call into a buffer sized by available(), and the
        // stream is closed after. Any failure, including a bad id, shows the error text instead.
        try (InputStream is = getResources().openRawResource(item.fileIdentifier)) {
            byte[] b = new byte[is.available()];
            is.read(b);
            markdownView.setMarkDownText(new String(b));

        } catch (Exception exc) {
            markdownView.setMarkDownText(getString(R.string.error_loading_file));
        }
    }

    @Override
    public String getScreenName() {
        return item.title;
    }
}
