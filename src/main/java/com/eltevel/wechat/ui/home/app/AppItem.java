/*
 * Wraps an AppResult as a grid row, or makes a titled section-header row, for the sectioned
 * adapter.
 */
package com.eltevel.wechat.ui.home.app;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.eltevel.data.remote.vos.AppResult;

public class AppItem extends SectionEntity<AppResult> {

  public AppItem(boolean isHeader, String header) {
    super(isHeader, header);
  }

  public AppItem(AppResult AppResult) {
    super(AppResult);
  }
}
