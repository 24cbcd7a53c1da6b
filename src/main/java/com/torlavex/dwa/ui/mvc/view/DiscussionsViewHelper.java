/*
 * Builds display strings for discussion views: a version label taken from baseline metadata, and a
 * timestamp whose numeric zone offset gets a colon between its hours and minutes.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.rmservices.vo.discussions.DiscussionsObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class DiscussionsViewHelper {

  /**
   * Looks up the baseline for the version the discussion was created at. With no entry, it returns
   * the localised CURRENT text. Otherwise it returns the baseline name, and when that version was
   * current at creation it adds the localised while-current text in parentheses.
   */
  public static String formatDocumentVersion(DiscussionsObject obj, Map<BaselineIndexType, BaselineMetadata> metadata,
      FestivalMessageSource messageSource) {
    StringBuilder stringBuilder = new StringBuilder();
    BaselineMetadata bm = metadata.get(obj.getCreatedAtVersion());
    if (null == bm) {
      stringBuilder.append(messageSource.getMessage(DWAGlobalisationKey.CURRENT));
    } else {
      if (obj.wasVersionCurrentAtCreation()) {
        stringBuilder.append(bm.getName());
        stringBuilder.append(" (");
        stringBuilder.append(messageSource.getMessage(DWAGlobalisationKey.WHILE_CURRENT));
        stringBuilder.append(")");
      } else {
        stringBuilder.append(bm.getName());
      }
    }
    return stringBuilder.toString();
  }

  public static String getCafDate(
    Date dateToFormat
  ) {
    final String CAF_TOKEN = ":";
    /* the index in the formatted date stamp where the ':' is inserted into the zone offset */
    final int CAF_TOKEN_INDEX = 22;
    String cafDate = null;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    cafDate = dateFormat.format(dateToFormat);
    // The pattern gives 19 characters of date and time, then a sign and four offset digits. Index
    // 22 therefore falls between the offset hours and minutes, so +0100 becomes +01:00. This split
    // assumes a four-digit year.
    cafDate = cafDate.substring(0, CAF_TOKEN_INDEX) + CAF_TOKEN + cafDate.substring(CAF_TOKEN_INDEX);

    return cafDate;
  }
}
