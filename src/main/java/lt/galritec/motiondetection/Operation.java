/*
 * Binary function on doubles that bsxOperation applies elementwise.
 */
package lt.galritec.motiondetection;

public interface Operation {
    double call(double m1, double m2);
}
