/*
 * Grid adapter for one page of Unicode emoji keys plus a trailing delete cell. Each key cell looks
 * up its code point in Constant.EMOJI_UNICODE, shows the resulting character, and inserts it at
 * the cursor of the ChatInputBox text field when clicked. The delete cell only shows an image; its
 * click is handled by the GridView item listener in EmojiFragment.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.eltevel.common.base.SimpleBaseAdapter;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;

import java.util.List;

public class FaceAdapter extends SimpleBaseAdapter<String> {

    ChatInputBox chatInputBox;

    public FaceAdapter(Context context, List<String> dataList, ChatInputBox chatInputBox) {
        super(context, dataList);
        this.chatInputBox = chatInputBox;
    }

    @Override
    public int getCount() {
        // The extra position is the delete cell and is always last; getItemView never calls
        // getItem for it.
        return super.getCount() + 1;
    }

    @Override
    public int getItemResource() {
        return R.layout.item_face_text;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        final EditText face = (EditText) holder.getView(R.id.v_face_text);
        final ImageView imageView = (ImageView) holder.getView(R.id.imageDelete);

        if (position == getCount() - 1) {
            imageView.setVisibility(View.VISIBLE);
            face.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
            face.setVisibility(View.VISIBLE);
            String text = getItem(position);
            // The keys come from the map's own key set, so the lookup finds a value; a missing key
            // would throw NullPointerException when the Integer unboxes.
            text = new String(Character.toChars(Constant.EMOJI_UNICODE.get(text)));
            face.setText(text);
            face.setTag(text);
            face.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = (String) v.getTag();
                    // Inserts at the selection start without replacing any selected text.
                    chatInputBox.getEditTextBox().getText().insert(chatInputBox.getEditTextBox().getSelectionStart(), text);
                }
            });
        }
        return convertView;
    }


}
