package android.support.v7.app;

/**
 * Short name of the served AppCompatActivity (support 28.0.0).
 */
public class c extends AppCompatActivity {
}
