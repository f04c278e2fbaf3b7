// Stand-in for the support library's ActionBar: wraps the framework ActionBar. Members under
// their obfuscated names: a(int) sets the title, a(boolean) shows the Up affordance,
// b(boolean) shows or hides the bar, b() shows it, a() and c() do nothing.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
    }

    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b() {
        bar.show();
    }

    public void b(boolean show) {
        if (show) {
            bar.show();
        } else {
            bar.hide();
        }
    }

    public void c() {
    }
}
