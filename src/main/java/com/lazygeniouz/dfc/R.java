package com.lazygeniouz.dfc;

public final class R {
  private R() {
  }
}
