package com.ralronia.aegis.player;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.b.a;
import com.ralronia.aegis.core.e.c;

/**
 * Miscellaneous utilities
 */
public final class Util {

  /**
   * Get the analytics id for the player
   *
   * @param context the context
   * @return the analytics id
   */
  public static String getAnalyticsID(@NonNull final Context context) {
    // Called before the id is read, only for its effect; any return value is discarded.
    a.a(context).a();
    return c.b(context);
  }

}
