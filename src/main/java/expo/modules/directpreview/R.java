package expo.modules.directpreview;

public final class R {
  private R() {}
}
