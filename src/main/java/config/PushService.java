package config;

/**
 * Push notifications, on when the app definition sets config "push-notifications".
 */
public class PushService {

  private final boolean enabled;

  public PushService(boolean enabled) {
    // Fixed when made; getPushService reads the config anew on each call.
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

}
