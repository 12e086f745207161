package pf.isi.annuaireOPT.utils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Google map of a contact sheet: Google's map renderer can't run here, so this
 * fragment shows the marker's title and coordinates, taken from its arguments lat, lng and title.
 */
public class MapFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		TextView marker = new TextView(getActivity());
		marker.setText(args.getString("title") + "\n" + args.getDouble("lat") + ", " + args.getDouble("lng"));
		return marker;
	}
}
