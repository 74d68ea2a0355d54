/*
 * Binds one organisation-member row in a RecyclerView and forwards taps on it to a listener. Each
 * bind calls setUser, which stores the user that both later callbacks report. A tap on the name
 * text reaches onUserListItemClick, and any checkbox change reaches onUserListItemSelect.
 */
package com.zentetor.share.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.response.UserResponse;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;

public class OrganUserRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
                                                                                            , CheckBox.OnCheckedChangeListener {

	// field
	private Context context;
	/**
	 * Last user passed to setUser; it stays null until the first bind, and both callbacks pass
	 * whatever this holds.
	 */
	private UserResponse user;

	// widget
	private final CheckBox check;
	private final TextView nameText;
	private final TextView addressText;
	private final ImageView photoImage;

	// listener
	public interface UserListItemListListener {
		void onUserListItemClick(UserResponse user);
		void onUserListItemSelect(UserResponse user, boolean selected);
	}
	private UserListItemListListener listener;

	public OrganUserRecyclerViewHolder(Context context, View itemView, @NonNull UserListItemListListener listener) {
		super(itemView);

		this.context = context;

		// widget
		check = itemView.findViewById(R.id.check);
		nameText = itemView.findViewById(R.id.radio_name);
		addressText = itemView.findViewById(R.id.text_address);
		photoImage = itemView.findViewById(R.id.image_photo);

		// event
		this.listener = listener;
		check.setOnCheckedChangeListener(this);
		// Only the name text is made clickable, so taps elsewhere on the row do not reach onClick.
		nameText.setOnClickListener(this);
	}

	public void setUser(UserResponse user, Boolean selected) {

		this.user = user;

		// The Boolean has three values: null hides the checkbox for lists without selection, while
		// TRUE or FALSE shows it with that state.
		check.setVisibility(selected == null ? View.GONE : View.VISIBLE);
		check.setChecked(selected == null ? false : selected.booleanValue());

		// For UserName "U", LevelName "L", CompName "C" and DeptName "D" this yields "U L(C/D)".
		String name = String.format("%s %s(%s/%s)"
				, user.UserName, user.LevelName, user.CompName, user.DeptName);
		nameText.setText(name);
		addressText.setText(user.EmailAddress);
		// When the photo URL fails to load, the no-photo drawable is shown instead.
		ControlUtils.loadImage(user.MyPhotoUrl)
				.error(R.drawable.bg_user_info_no_photo)
				.into(photoImage);
	}

	@Override
	public void onClick(View view) {
		listener.onUserListItemClick(user);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		listener.onUserListItemSelect(user, checked);
	}


}
