package com.brarelix.dfc;

public final class R {
  private R() {
  }
}
