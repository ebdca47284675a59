/*
 * Binds ConversationListItemData rows into recycled conversation views for a multi-select
 * RecyclerView adapter. onUpdateNeeded takes the item at the position from the data provider and
 * paints the background by selection state. It then fills the ConversationViewHolder. Name text
 * and bolding follow the contact display-order and sort-order settings. Chat-room items switch to
 * an initials badge, a lock icon, a creation or join date and unread or mention markers in place
 * of avatar, presence and last-message date. Because holders are reused, binding resets the
 * typefaces, visibilities and icons a previous row may have left behind.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomKt;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.util.SearchQueryColorizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;

public class ConversationListAdapter extends
        AbstractMultiSelectRecyclerAdapter<ConversationListItemData, ConversationListAdapter.ConversationViewHolder>
{
   /**
    * Highlights search-query matches in row titles in the brand tint colour, which is decoded from
    * settings once when the adapter is built.
    */
   private SearchQueryColorizer mSearchQueryColorizer = new SearchQueryColorizer(Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint)));
   /**
    * Fallback avatar for one-to-one conversations whose item carries no bitmap; it is decoded once
    * and shared by all rows that need it.
    */
   private final Bitmap mDefaultAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.default_avatar);
   private final Bitmap mGcAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.groupchat_avatar);
   /**
    * Prefix placed before the room name for rooms whose state is LEFT.
    */
   private final String mLeaveString = mContext.get().getResources().getString(R.string.tLeftChatRoom);


   public ConversationListAdapter(RecyclerView parent, int itemViewResourceId)
   {
      super(parent, itemViewResourceId);
   }


   @Override
   protected ConversationViewHolder provideNewViewHolder(View itemView, int itemViewType)
   {
      return new ConversationViewHolder(itemView);
   }


   @Override
   protected void onNewViewHolderReady(ConversationViewHolder holder, int viewType)
   {
      // NOOP
   }


   @Override
   protected void onUpdateNeeded(ConversationViewHolder holder, int position)
   {
      ConversationListItemData data = mDataProvider.getItemAt(position);

      // Both branches set a colour, so a recycled holder cannot keep the highlight of a previously
      // selected row.
      if(isSelected(position))
      {
         holder.getContent().setBackgroundColor(getBrandColor());
      }
      else
      {
         holder.getContent().setBackgroundColor(Color.WHITE);
      }

      // Hidden up front because only the chat-room branch turns the mention marker back on, and
      // the unread-room icon is shown only for rooms with unread messages.
      holder.unreadChatRoom.setVisibility(View.GONE);
      holder.mentioned.setVisibility(View.GONE);

      if(!data.isMultiUserChat)
      {
         // Both views start in normal weight, since a recycled holder may have either one bolded.
         holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
         holder.lastName.setTypeface(Typeface.create(holder.lastName.getTypeface(), Typeface.NORMAL));
         // In last-name-first order the first-name view shows the last name and the other view the
         // first name, and bold goes to the view holding the sort key. With first "Ann", last
         // "Lee" and sort by first name, the row reads "Lee Ann" with "Ann" bold.
         if(ContactNamesArrangement.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.LastNameThenFirstName)
         {
            // Without a last name, the first name alone goes in the leading view, unbolded.
            if(TextUtils.isEmpty(data.lastName))
            {
               holder.firstName.setText(data.firstName);
               holder.lastName.setText(null);
               holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
            }
            else
            {
               holder.firstName.setText(data.lastName);
               holder.lastName.setText(data.firstName);

               if(ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName)
               {
                  holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
               }
               else
               {
                  holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
               }
            }
         }
         else
         {
            holder.firstName.setText(data.firstName);
            holder.lastName.setText(data.lastName);

            if(ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName)
            {
               holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);

               // A contact with only a first name gets no emphasis: the bold just applied is
               // undone, so "Ann" with an empty last name stays normal.
               if(TextUtils.isEmpty(data.lastName))
               {
                  holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
               }
            }
            else
            {
               holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
            }
         }
      }
      else
      {
         // Group conversations show the room name in the first view, with no bolding and an empty
         // second view.
         holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
         holder.lastName.setTypeface(Typeface.create(holder.lastName.getTypeface(), Typeface.NORMAL));

         holder.firstName.setText(data.mucName);
         holder.lastName.setText("");
      }

      // Chat rooms overwrite the name text set above and replace the avatar with an initials
      // badge.
      if(data.isChatRoom)
      {
         holder.avatar.setVisibility(View.GONE);

         String chatRoomName = data.mucName;
         if(data.state == ChatRoomState.LEFT)
         {
            chatRoomName = mLeaveString + data.mucName;
         }

         holder.firstName.setText(chatRoomName);
         holder.lastName.setText("");
         holder.noOfUnreadMsgs.setText("");

         holder.initials.setVisibility(View.VISIBLE);
         // -1 marks an item with no colour; the badge then keeps whatever background it already
         // had.
         if(data.backgroundColor != -1)
         {
            holder.initials.setBackgroundColor(data.backgroundColor);
         }
         holder.initials.setText(ChatRoomKt.getInitials(data.mucName));

         // Private rooms get a lock icon left of the name; otherwise the icon is cleared, which a
         // recycled view needs.
         if(data.isPrivate)
         {
            holder.firstName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0);
         }
         else
         {
            holder.firstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
         }

         // Rooms mark unread messages with an icon rather than a count; the count view is hidden
         // for rooms at the end of the method.
         holder.unreadChatRoom.setVisibility(data.noOfUnreadMsgs > 0 ? View.VISIBLE : View.GONE);
         holder.presence.setVisibility(View.GONE);

         // Owners see when the room was created, other members when they joined.
         if(data.isUserOwner)
         {
            holder.lastMessage.setText(data.creationDate);
         }
         else
         {
            holder.lastMessage.setText(data.joinDate);
         }

         mSearchQueryColorizer.colorize(holder.firstName, getAdvancedDataProvider().getSearchQuery());

         holder.mentioned.setVisibility(data.isMentioned ? View.VISIBLE : View.GONE);
         holder.lastMessageDate.setVisibility(View.GONE);
      }
      else
      {
         holder.avatar.setVisibility(View.VISIBLE);
         holder.firstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
         holder.noOfUnreadMsgs.setText(String.valueOf(data.noOfUnreadMsgs));
         holder.lastMessage.setText(data.lastMessageText);
         holder.initials.setVisibility(View.GONE);

         // Group chats share the fixed group avatar, and one-to-one chats use the contact's bitmap
         // or the default one.
         if(!data.isMultiUserChat)
         {
            holder.avatar.setImageBitmap(data.avatar != null ? data.avatar : mDefaultAvatar);
         }
         else
         {
            holder.avatar.setImageBitmap(mGcAvatar);
         }

         holder.presence.setVisibility(View.VISIBLE);
         holder.presence.setImageResource(data.statusResId);
         holder.lastMessageDate.setVisibility(View.VISIBLE);
         holder.lastMessageDate.setText(data.lastMessageDate);
      }

      // The numeric badge appears only for non-room items with at least one unread message, so a
      // count of 0 hides it.
      holder.noOfUnreadMsgs.setVisibility((!data.isChatRoom && data.noOfUnreadMsgs > 0 ? View.VISIBLE : View.GONE));
   }

   class ConversationViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder
   {
      protected TextView firstName, lastName;
      protected TextView lastMessage;
      protected TextView lastMessageDate;
      protected TextView noOfUnreadMsgs;
      protected ImageView unreadChatRoom;
      protected TextView mentioned;
      protected ImageView avatar;
      protected TextView initials;
      protected ImageView presence;

      /**
       * Looks up the child views once per holder, so binding does no view searches.
       */
      protected ConversationViewHolder(View itemView)
      {
         super(itemView);

         itemView.findViewById(R.id.im_personal_status_title);
         firstName = (TextView)itemView.findViewById(R.id.v2_im_session_item_first_name);
         lastName = (TextView)itemView.findViewById(R.id.v2_im_session_item_last_name);
         noOfUnreadMsgs = (TextView)itemView.findViewById(R.id.v2_im_session_item_unread_messages);
         unreadChatRoom = (ImageView)itemView.findViewById(R.id.v2_im_session_item_unread_chat_room);
         mentioned = (TextView)itemView.findViewById(R.id.v2_im_session_item_mentioned);
         lastMessage = (TextView)itemView.findViewById(R.id.v2_im_session_item_last_message);
         lastMessageDate = (TextView)itemView.findViewById(R.id.v2_im_session_item_last_message_date);
         avatar = (ImageView)itemView.findViewById(R.id.v2_im_session_item_avatar);
         initials = (TextView)itemView.findViewById(R.id.v2_im_session_item_initials);
         presence = (ImageView)itemView.findViewById(R.id.v2_im_session_item_presence);
      }
   }
}
