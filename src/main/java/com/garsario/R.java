package com.garsario;

public final class R {
  private R() {}
}
