package com.eltevel.wechat.widget.TimePicker.model;

/**
 * An item a picker shows by its text.
 */
public interface IPickerViewData {
    String getPickerViewText();
}
