package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.refill.RefillCartListener;
import com.teltarel.rxpharmacy.viewmodel.AttachmentViewModel;
import com.teltarel.rxpharmacy.viewmodel.ProfileGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists medications under a header per profile; a profile's medications show while its group is
 * expanded, and tapping a selectable group's header folds or unfolds it. Rows built as selected
 * carry a check box that adds the medication to or removes it from the refill cart of the host
 * screen; the other rows open the medication's edit screen.
 */
public class MedicationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Rows hold only ProfileGroup and AttachmentViewModel objects, so the row's class alone picks
   * one of these two view types.
   */
  private static final int TYPE_PROFILE = 0;
  private static final int TYPE_MEDICATION = 1;

  /**
   * The groups as set by the caller.
   */
  private List<ProfileGroup> groups;

  /**
   * The visible rows: each group followed by its medications while it is expanded.
   */
  private final List<Object> rows = new ArrayList<>();

  /**
   * Replaces the groups; the list is kept as given.
   *
   * @param items a (possibly null) list of profile groups.
   */
  public void setItems(List<ProfileGroup> items) {
    groups = items;
    buildRows();
  }

  /**
   * Rebuilds every visible row from groups. A null or empty list gives no rows. An expanded group
   * must have a non-null items list, because addAll throws on null.
   */
  private void buildRows() {
    rows.clear();
    if (!CommonUtils.isEmptyCollection(groups)) {
      for (ProfileGroup group : groups) {
        rows.add(group);
        if (group.expanded) {
          rows.addAll(group.items);
        }
      }
    }

    // A toggle inserts or removes a whole run of rows below one header, so the entire list is
    // refreshed.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  /**
   * The list fragment turns stable ids on: a header is keyed by its profile id, a row by its
   * medication id.
   */
  @Override
  public long getItemId(int position) {
    // Any row that is not a ProfileGroup is cast to AttachmentViewModel. A header or medication
    // with a null id gets NO_ID.
    final Object row = rows.get(position);
    final String id = (row instanceof ProfileGroup) ? ((ProfileGroup) row).profileId
                      : ((AttachmentViewModel) row).source.getMedicationId();
    return id == null ? RecyclerView.NO_ID : id.hashCode();
  }

  @Override
  public int getItemViewType(int position) {
    return (rows.get(position) instanceof ProfileGroup) ? TYPE_PROFILE : TYPE_MEDICATION;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == TYPE_PROFILE) {
      return new ProfileHolder(inflater.inflate(R.layout.medication_profile_item, parent, false));
    }

    return new MedicationHolder(inflater.inflate(R.layout.medication_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    final Object row = rows.get(position);
    // The holder class matches the row class, because onCreateViewHolder chose the holder from
    // getItemViewType for the same position.
    if (holder instanceof ProfileHolder) {
      ((ProfileHolder) holder).bind((ProfileGroup) row);
    } else if (holder instanceof MedicationHolder) {
      ((MedicationHolder) holder).bind((AttachmentViewModel) row);
    }
  }

  /**
   * A profile's header; tapping a selectable one shows or hides its medications.
   */
  private class ProfileHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private ProfileGroup group;

    ProfileHolder(View view) {
      super(view);
      nameView = view.findViewById(R.id.name);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Taps before the first bind, or on a group that is not selectable, do nothing.
          if (group == null || !group.selectable) {
            return;
          }

          // The flag lives on the caller's group object, so a later rebuild from the same list
          // keeps it open or closed.
          group.expanded = !group.expanded;
          buildRows();
        }
      });
    }

    void bind(ProfileGroup group) {
      this.group = group;
      nameView.setText(group.name);
    }
  }

  /**
   * One medication: its name, Rx number, refills left and last refill date, each shown only when
   * known.
   */
  private class MedicationHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private final TextView numberView;
    private final TextView refillsView;
    private final TextView lastRefillView;
    private final CheckBox refillBox;
    private AttachmentViewModel item;

    MedicationHolder(View view) {
      super(view);
      nameView = view.findViewById(R.id.rx_name);
      numberView = view.findViewById(R.id.rx_number);
      refillsView = view.findViewById(R.id.refills_remaining);
      lastRefillView = view.findViewById(R.id.last_refill_date);
      refillBox = view.findViewById(R.id.refill);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A tap before the first bind is ignored.
          if (item == null) {
            return;
          }

          // On a cart row, tapping anywhere flips the box. The box's change listener then updates
          // the cart just as a tap on the box would.
          if (item.selected) {
            refillBox.toggle();
            return;
          }

          final Context context = v.getContext();
          // The edit screen is started only from an activity that is still running; any other
          // context ignores the tap.
          if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
          }

          UpdateMedicationActivity.start((Activity) context, item.source, true);
        }
      });
    }

    void bind(AttachmentViewModel item) {
      this.item = item;
      final Context context = itemView.getContext();

      nameView.setText(item.title);
      // Each optional field shows only when its flag is set. The last refill date also needs a
      // non-null sizeBytes value.
      nameView.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
      numberView.setText(item.imageUrl);
      refillsView.setText(item.caption);
      refillsView.setVisibility(item.failed ? View.VISIBLE : View.GONE);
      lastRefillView.setText(CommonUtils.formatLastRefillDate(context, item.sizeBytes, true));
      lastRefillView.setVisibility(item.loaded && item.sizeBytes != null ? View.VISIBLE : View.GONE);

      // The listener is cleared while the state is set, so binding does not count as a tap.
      refillBox.setOnCheckedChangeListener(null);
      refillBox.setVisibility(item.selected ? View.VISIBLE : View.GONE);
      // The box reflects item.dirty, which onCartChanged keeps in step with every change.
      refillBox.setChecked(item.dirty);
      refillBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onCartChanged(buttonView.getContext(), isChecked);
        }
      });
    }

    /**
     * The host screen keeps the cart; a host that keeps none ignores the box.
     */
    private void onCartChanged(Context context, boolean inCart) {
      // The state is stored on the item before the host check, so a rebound row shows the box as
      // the user left it even without a cart.
      item.dirty = inCart;
      if (!(context instanceof RefillCartListener)) {
        return;
      }

      final Prescription medication = item.source;
      final RefillCartListener listener = (RefillCartListener) context;
      if (inCart) {
        listener.onMedicationAdded(medication);
      } else {
        listener.onMedicationRemoved(medication);
      }
    }
  }
}
