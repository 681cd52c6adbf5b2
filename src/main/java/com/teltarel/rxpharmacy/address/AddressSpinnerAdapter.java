/*
 * Backs an address spinner with a list that always holds a placeholder Object first, then any
 * addresses, then an AddProfileItem last. The closed spinner shows only an address's display text,
 * so the placeholder and the add entry show as blank. The drop-down shows the full address block
 * for an Address and an add row for the AddProfileItem. For the placeholder it hides both the add
 * row and the address container, and keeps the icon's space. setAddresses rebuilds this list, and
 * both view paths read it by position.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.AddProfileItem;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter for profile addresses.
 */
public class AddressSpinnerAdapter extends ArrayAdapter<Object> {

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public AddressSpinnerAdapter(Context context) {
        // Starts with an empty backing list; the collapsed layout must contain the spinner_text
        // view, which bindSpinnerView also looks up.
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Object>());
        this.setDropDownViewResource(R.layout.rx_spinner_address_dropdown_item);
        // Calling with null fills the list with just the placeholder and the add entry, so a fresh
        // spinner has two rows before any addresses arrive.
        setAddresses(null);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindDropDownView(position, convertView, parent,
                R.layout.rx_spinner_address_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindSpinnerView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    /**
     * Bind the view for the drop down.
     *
     * @param position    Item position.
     * @param convertView Convert view.
     * @param parent      Parent view group.
     * @param resourceId  Layout resource.
     * @return View.
     */
    private View bindDropDownView(int position, View convertView, ViewGroup parent, int resourceId) {

        View view = convertView;
        // A recycled row is reused as is, so every visibility below is set on each call rather
        // than only when it differs from the layout default.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        }

        ImageView addIcon = view.findViewById(R.id.add_icon);
        View addAddress = view.findViewById(R.id.add_address);
        View addressContainer = view.findViewById(R.id.address_container);

        Object objectItem = getItem(position);
        // These defaults are what the placeholder row ends up with: the icon is INVISIBLE, so it
        // keeps its space, while the add text and the address block are GONE.
        int iconVisibility = View.INVISIBLE;
        int addAddressVisibility = View.GONE;
        int addressContainerVisibility = View.GONE;

        if (objectItem instanceof Address) {
            Address addressItem = (Address) objectItem;
            bindAddress(view, addressItem);
            addressContainerVisibility = View.VISIBLE;
        } else if (objectItem instanceof AddProfileItem) {
            iconVisibility = View.VISIBLE;
            addAddressVisibility = View.VISIBLE;
        }

        addIcon.setVisibility(iconVisibility);
        addAddress.setVisibility(addAddressVisibility);
        addressContainer.setVisibility(addressContainerVisibility);
        return view;
    }

    /**
     * Bind the view for the spinner.
     *
     * @param position    Item position.
     * @param convertView Convert view.
     * @param parent      Parent view group.
     * @param resourceId  Layout resource.
     * @return View.
     */
    private View bindSpinnerView(int position, View convertView, ViewGroup parent, int resourceId) {

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        }

        TextView textView = view.findViewById(R.id.spinner_text);
        // Any non-Address item, such as the placeholder at position 0 or the add entry, gets an
        // empty string. This clears any text left over from a recycled view.
        String displayText = "";

        Object objectItem = getItem(position);
        if (objectItem instanceof Address) {
            displayText = ((Address) objectItem).getDisplayAddress();
        }

        textView.setText(displayText);
        return view;
    }

    /**
     * Bind an address to a view.
     *
     * @param view    Address view.
     * @param address Address.
     */
    public void bindAddress(View view, Address address) {

        TextView addressName = view.findViewById(R.id.address_name);
        TextView addressLineOne = view.findViewById(R.id.address_line_one);
        TextView addressLineTwo = view.findViewById(R.id.address_line_two);
        TextView addressCityStateZip = view.findViewById(R.id.address_line_three);

        String name = address.getAddressName();
        String line1 = address.getAddressLine1();
        String line2 = address.getAddressLine2();
        String city = address.getCity();
        String state = address.getState();
        String zip = address.getZipCode();

        // Null stays in place unless all three parts are non-empty. For example, "Austin", "TX"
        // and "78701" give "Austin, TX 78701", but a missing zip leaves null, which blanks the
        // third line. That line's visibility is not changed here.
        String cityStateZip = null;
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zip)) {
            cityStateZip = city + ", " + state + " " + zip;
        }

        addressName.setText(name);
        addressLineOne.setText(line1);
        addressLineTwo.setText(line2);
        addressCityStateZip.setText(cityStateZip);

        // Visibility is reset on every bind because views are recycled, so a row hidden for one
        // address must show again for the next.
        int nameVisibility = View.VISIBLE;
        int line2Visibility = View.VISIBLE;
        if (TextUtils.isEmpty(name)) {
            nameVisibility = View.GONE;
        }

        if (TextUtils.isEmpty(line2)) {
            line2Visibility = View.GONE;
        }

        addressName.setVisibility(nameVisibility);
        addressLineTwo.setVisibility(line2Visibility);
    }

    /**
     * Set the addresses.
     *
     * @param addresses Addresses
     */
    public void setAddresses(List<Address> addresses) {
        // Clears the old entries first so repeated calls do not pile up placeholders or add
        // entries.
        clear();

        // Position 0 is always this plain Object. Neither bind method treats it as an Address, so
        // it renders as an empty selection.
        add(new Object()); // adds the empty placeholder option
        if (!CommonUtils.isEmptyCollection(addresses)) {
            addAll(addresses);
        }

        // Always the last position, after any addresses, so its index is the address count plus
        // one.
        add(new AddProfileItem()); // adds the add address option
        notifyDataSetChanged();
    }
}
