/*
 * Turns one recorded gesture, given as three equal-length acceleration series, into six binary
 * predictions. It scores each gesture against two sets of per-frame models read from app assets.
 * The constructor loads every model at once, so its context must reach assets holding the .mat
 * files. analyzeGesture cuts the series into three overlapping windows, getFrameFeatures reduces
 * each window to fifteen numbers, and predict_gesture scores them against the left and right model
 * entry for that window. Models are kept in lists indexed by frame number, so a window is only
 * scored against the entry with its own index.
 */
package lt.galritec.motiondetection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ejml.simple.SimpleMatrix;
import org.jtransforms.fft.DoubleFFT_1D;

public class MotionAnalyser {
    private Context context;

    /**
     * Transform length: only this many leading samples of a window feed the DFT, and each spectrum
     * holds twice this many doubles.
     */
    private int dftFrameSize = 64;
    /**
     * Number of overlapping windows per gesture and of entries loaded into each model list;
     * analyzeGesture returns twice this many values.
     */
    private int FRAME_COUNT = 3;
    /**
     * Length of the feature vector built by getFrameFeatures; model X files are read back as rows
     * of this width.
     */
    private int featuresCount = 15;

    List<double[]> modelXLeft = new ArrayList<>();
    List<double[]> modelYLeft = new ArrayList<>();
    List<double[]> modelALeft = new ArrayList<>();
    List<double[]> modelBLeft = new ArrayList<>();
    List<double[]> modelWLeft = new ArrayList<>();
    List<double[]> modelXRight = new ArrayList<>();
    List<double[]> modelYRight = new ArrayList<>();
    List<double[]> modelARight = new ArrayList<>();
    List<double[]> modelBRight = new ArrayList<>();
    List<double[]> modelWRight = new ArrayList<>();

    /**
     * Kernel width: with sigma 1, gaussianKernel(1, 0) is exp(-0.5), the base predict_gesture
     * raises to each squared distance.
     */
    double sigma = 1;

    public Operation plus = (m1, m2) -> m1+m2;
    public Operation multiply = (m1, m2) -> m1*m2;

    public MotionAnalyser(Context context) {
        this.context = context;
        loadModel();
    }

    /**
     * List index k ends up holding the file numbered k + 1, in frame order; a file that fails to
     * open adds null at that slot.
     */
    private void loadModel() {
        for (int frameIndex = 0; frameIndex < FRAME_COUNT; frameIndex++) {
            modelXLeft.add(loadFile("left_modelX" + (frameIndex + 1) + ".mat"));
            modelYLeft.add(loadFile("left_modely" + (frameIndex + 1) + ".mat"));
            modelALeft.add(loadFile("left_modela" + (frameIndex + 1) + ".mat"));
            modelBLeft.add(loadFile("left_modelb" + (frameIndex + 1) + ".mat"));
            modelWLeft.add(loadFile("left_modelw" + (frameIndex + 1) + ".mat"));

            modelXRight.add(loadFile("right_modelX" + (frameIndex + 1) + ".mat"));
            modelYRight.add(loadFile("right_modely" + (frameIndex + 1) + ".mat"));
            modelARight.add(loadFile("right_modela" + (frameIndex + 1) + ".mat"));
            modelBRight.add(loadFile("right_modelb" + (frameIndex + 1) + ".mat"));
            modelWRight.add(loadFile("right_modelw" + (frameIndex + 1) + ".mat"));
        }
    }

    /**
     * Feeds a bundled sample file to analyzeGesture. Its numbers come in groups of four: the first
     * of each group is skipped and the next three go to x, y and z. For a0,x0,y0,z0,a1,x1..., i =
     * 1, 2, 3 fill slot 0 and i = 4 moves k to 1.
     */
    public void test() {
        double[] data = loadFile("test1.txt");
        double[] x = new double[data.length/4];
        double[] y = new double[data.length/4];
        double[] z = new double[data.length/4];
        for(int i=1, k=0; i < data.length; i++) {
            if(i % 4 == 1) {
                x[k] = data[i];
            }
            if(i % 4 == 2) {
                y[k] = data[i];
            }
            if(i % 4 == 3) {
                z[k] = data[i];
            }
            if(i % 4 == 0) {
                k++;
            }
        }
        analyzeGesture(x, y, z);
    }

    /**
     * Reads every space-separated number of an asset into one flat array in file order, so a
     * matrix file comes out row by row. Lines starting with # are skipped, and runs of spaces give
     * empty tokens that are dropped. On an IOException the trace is printed and null is returned.
     */
    private double[] loadFile(String fileName) {
        List<Double> result = new ArrayList<>();
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            // The loop ends on the pass where readLine returns null: the continue skips parsing
            // and the loop test then fails.
            while (line != null) {
                line = reader.readLine();
                if (line == null || line.startsWith("#")) continue;
                String[] splitValues = line.split(" ");
                if (splitValues.length == 0) continue;
                for (int j = 0; j < splitValues.length; j++) {
                    if (splitValues[j].length() > 0) {
                        result.add(Double.parseDouble(splitValues[j]));
                    }
                }
            }
            reader.close();

            double[] resultArray = new double[result.size()];
            for (int i = 0; i < result.size(); i++) {
                resultArray[i] = result.get(i);
            }

            return resultArray;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * x, y and z must have the same length. The series is split into FRAME_COUNT + 1 quarters, and
     * each window spans two quarters, starting one quarter later each time, so neighbouring
     * windows overlap by half. 100 samples give frameSize 25 and windows 0-49, 25-74 and 50-99;
     * with 102 samples, indexes 100 and 101 are left out.
     */
    public int[] analyzeGesture(double[] x, double[] y, double[] z) {
        int frameSize = x.length / (FRAME_COUNT + 1);
        int comparedFrameSize = frameSize * 2;
        int[] predictionLeft = new int[FRAME_COUNT];
        int[] predictionRight = new int[FRAME_COUNT];
        for (int frameIndex = 0; frameIndex < FRAME_COUNT; frameIndex++) {
            double[] frameX = new double[comparedFrameSize];
            double[] frameY = new double[comparedFrameSize];
            double[] frameZ = new double[comparedFrameSize];
            int startIndex = frameIndex * frameSize;
            for (int i = startIndex, j = 0; i < startIndex + comparedFrameSize; i++, j++) {
                frameX[j] = x[i];
                frameY[j] = y[i];
                frameZ[j] = z[i];
            }

            double[] features = getFrameFeatures(frameX, frameY, frameZ);
            // The kernel matrix here has one row, so predict_gesture returns a single entry and
            // element 0 is the whole answer.
            predictionLeft[frameIndex] = predict_gesture(features, frameIndex, modelXLeft, modelYLeft, modelALeft, modelBLeft, modelWLeft)[0];
            predictionRight[frameIndex] = predict_gesture(features, frameIndex, modelXRight, modelYRight, modelARight, modelBRight, modelWRight)[0];
        }

        // Layout: indexes 0 to FRAME_COUNT - 1 hold the left results per window, the rest hold the
        // right results in the same window order.
        int[] prediction = new int[FRAME_COUNT * 2];
        for (int i = 0; i < FRAME_COUNT * 2; i++) {
            if (i < FRAME_COUNT) {
                prediction[i] = predictionLeft[i];
            } else {
                prediction[i] = predictionRight[i - FRAME_COUNT];
            }
        }
        return prediction;
    }

    /**
     * The order of the returned values must match the columns of the model X rows. It runs DC,
     * energy and entropy of each axis spectrum, then the standard deviation of each raw axis, then
     * the XY, XZ and YZ correlations. Each spectrum is normalized in place before its DC value is
     * read, so DC is relative to the largest magnitude.
     */
    private double[] getFrameFeatures(double[] x, double[] y, double[] z) {
        double[] fx = calculateDft(x);
        double[] efx = getAbs(fx);
        this.normalize(fx, efx);
        double dcX = getDc(fx);

        double[] fy = calculateDft(y);
        double[] efy = getAbs(fy);
        this.normalize(fy, efy);
        double dcY = getDc(fy);

        double[] fz = calculateDft(z);
        double[] efz = getAbs(fz);
        this.normalize(fz, efz);
        double dcZ = getDc(fz);

        double energyX = getEnergy(efx);
        double energyY = getEnergy(efy);
        double energyZ = getEnergy(efz);

        double entropyX = getEntropy(efx);
        double entropyY = getEntropy(efy);
        double entropyZ = getEntropy(efz);

        double stdDevX = getStdDev(x);
        double stdDevY = getStdDev(y);
        double stdDevZ = getStdDev(z);

        double corrXY = getCorr(x, y);
        double corrXZ = getCorr(x, z);
        double corrYZ = getCorr(y, z);

        return new double[]{dcX, dcY, dcZ, energyX, energyY, energyZ, entropyX,
                entropyY, entropyZ, stdDevX, stdDevY, stdDevZ, corrXY, corrXZ, corrYZ};
    }

    /**
     * Divides both the interleaved spectrum and its magnitudes by the largest magnitude, so the
     * peak of efx becomes 1. efx is half as long as fx, hence the bound check.
     */
    private void normalize(double[] fx, double[] efx) {
        double max = getMax(efx);
        for (int i = 0; i < fx.length; i++) {
            if (i < efx.length) {
                efx[i] = efx[i] / max;
            }
            fx[i] = fx[i] / max;
        }
    }

    /**
     * The input is zero-padded into 2 * dftFrameSize slots. realForwardFull takes the first
     * dftFrameSize entries as real samples and overwrites the whole array with the full complex
     * spectrum as re/im pairs.
     */
    private double[] calculateDft(double[] x) {
        DoubleFFT_1D doubleFFT_1D = new DoubleFFT_1D(dftFrameSize);
        double[] fftX = new double[dftFrameSize * 2];
        for (int i = 0; i < x.length; i++) {
            fftX[i] = x[i];
        }
        doubleFFT_1D.realForwardFull(fftX);
        return fftX;
    }

    private double getMax(double[] data) {
        // Starting at 0 is enough because the inputs are magnitudes, which are never negative.
        double max = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > max) {
                max = data[i];
            }
        }
        return max;
    }

    /**
     * Converts interleaved re/im pairs into magnitudes, so the pair (3, 4) gives 5.
     */
    private double[] getAbs(double[] x) {
        double[] result = new double[x.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.sqrt(x[i*2]*x[i*2]+x[i*2+1]*x[i*2+1]);
        }
        return result;
    }

    /**
     * Real part of bin 0 of the interleaved spectrum.
     */
    private double getDc(double[] x) {
        return x[0];
    }

    /**
     * Mean squared magnitude over bins 1 and up, leaving out the DC bin: for 64 bins, the sum of
     * 63 squares is divided by 63.
     */
    private double getEnergy(double[] data) {
        return sumXX(1, data) / (data.length - 1);
    }

    /**
     * Shannon entropy in nats of bins 1 and up, after scaling them to sum to 1; for three entries
     * with bins 1 and 2 equal, the result is ln 2.
     */
    private double getEntropy(double[] data) {
        double sum = sum(1, data);
        double result = 0;
        for (int i = 1; i < data.length; i++) {
            double probability = data[i] / sum;
            result = result + probability * Math.log(1 / probability);
        }
        return result;
    }

    /**
     * Population standard deviation, dividing by n rather than n - 1: the values 1 and 3 give 1.
     */
    private double getStdDev(double[] data) {
        double sum = sum(0, data);
        double variance = 0;
        for (int i = 0; i < data.length; i++) {
            double mean = sum / data.length;
            double power = data[i] - mean;
            variance = variance + power * power;
        }
        return Math.sqrt(variance / data.length);
    }

    /**
     * Pearson correlation of two equal-length series, ranging from -1 to 1.
     */
    private double getCorr(double[] x, double[] y) {
        int N = x.length;
        double sumx = 0;
        double sumy = 0;
        for (int i = 0; i < x.length; i++) {
            sumx = sumx + x[i];
            sumy = sumy + y[i];
        }
        double mx = sumx / N;
        double my = sumy / N;
        double varx = 0;
        double vary = 0;
        double result = 0;
        for (int i = 0; i < x.length; i++) {
            double xm = x[i] - mx;
            double ym = y[i] - my;
            result = result + xm * ym;
            varx = varx + xm * xm;
            vary = vary + ym * ym;
        }

        return result/ (Math.sqrt(varx * vary));
    }

    /**
     * Sum of squares from index first to the end; first = 1 skips the DC bin.
     */
    private double sumXX(int first, double[] data) {
        double result = 0;
        int i = first;
        while(i < data.length) {
            result += data[i] * data[i];
            i = i + 1;
        }
        return result;
    }

    private double sum(int first, double[] data) {
        double result = 0;
        int i = first;
        while(i < data.length) {
            result += data[i];
            i = i + 1;
        }
        return result;
    }

    /**
     * Computes exp(-||f - m||^2 / (2 sigma^2)) for each row m of the frame's X model. It
     * multiplies each result by the matching entries of the y and a models, sums them with b[0],
     * and thresholds the total at zero. Squared distances are built as ||m||^2 - 2 f.m + ||f||^2
     * from matrix products.
     */
    private int[] predict_gesture(double[] features, int frameIndex, List<double[]> modelX,
                                   List<double[]> modely, List<double[]> modela, List<double[]> modelb, List<double[]> modelw) {
        double[] mx = modelX.get(frameIndex);
        double[] my = modely.get(frameIndex);
        double[] ma = modela.get(frameIndex);
        double[] mb = modelb.get(frameIndex);
        double[] mw = modelw.get(frameIndex);

        // With fifteen features, x2 ends as one value: the squared length of the feature vector.
        double []x2 = getX2(features);
        x2 = getSumLines(x2, featuresCount);

        // One squared length per model row, so 45 values in rows of 15 give 3 sums.
        double[] mx2y2 = getX2(mx);
        mx2y2 = getSumLines(mx2y2, featuresCount);

        // features is 1 x 15 and the transposed model is 15 x N, so mxMul is 1 x N, one dot
        // product per model row, then scaled by -2.
        SimpleMatrix matMX2 = getSimpleMatrix(mx, featuresCount).transpose();
        SimpleMatrix mxMul = getSimpleMatrix(features, featuresCount).mult(matMX2);
        this.matrixMul(mxMul, -2.0);

        // A 1 x N row of squared lengths. Adding mxMul column by column, then the 1 x 1 x2
        // repeated across columns by bsxOperation, gives the squared distance to each model row.
        SimpleMatrix mat1 = getSimpleMatrix(mx2y2, mx2y2.length);
        SimpleMatrix mat2 = getSimpleMatrix(x2, 1);
        mat1 = bsxOperation(mat1, mxMul, plus);
        mat1 = bsxOperation(mat1, mat2, plus);

        // param^d equals exp(-d / (2 sigma^2)), so each squared distance d becomes its Gaussian
        // kernel value; with sigma 1, d = 2 gives exp(-1).
        double param = gaussianKernel(1, 0);
        for(int i = 0; i < mat1.numRows(); i++) {
            for(int j=0; j < mat1.numCols(); j++) {
                mat1.set(i, j, Math.pow(param, mat1.get(i, j)));
            }
        }

        // The y and a arrays become 1 x N rows so they line up column by column with the kernel
        // values.
        SimpleMatrix matMy = getSimpleMatrix(my, 1).transpose();
        SimpleMatrix matMa = getSimpleMatrix(ma, 1).transpose();
        mat1 = bsxOperation(mat1, matMy, multiply);
        mat1 = bsxOperation(mat1, matMa, multiply);

        int []ret = new int[mat1.numRows()];
        for(int i=0; i<mat1.numRows(); i++) {
            double sum = mb[0];
            for(int j=0; j<mat1.numCols(); j++) {
                sum+=mat1.get(i, j);
            }
            // A non-negative weighted kernel sum plus the bias counts as a positive (1).
            if(sum>=0) {
                ret[i] = 1;
            } else {
                ret[i] = 0;
            }
        }

        return ret;
    }

    private void LogMatrix(SimpleMatrix matrix) {
        for(int i=0; i<matrix.numRows(); i++) {
            String values = "";
            for(int j=0; j<matrix.numCols(); j++) {
                values+=matrix.get(i, j) + " ";
            }
        }
    }

    /**
     * Applies operation elementwise in the shape of matrix1, reading matrix2 at the same row. Any
     * column past matrix2's width reads its column 0, so a single-column matrix acts as one value
     * per row. matrix2 needs at least as many rows as matrix1.
     */
    private SimpleMatrix bsxOperation(SimpleMatrix matrix1, SimpleMatrix matrix2, Operation operation) {
        double [][]result = new double[matrix1.numRows()][matrix1.numCols()];
        for(int i=0; i<matrix1.numRows(); i++) {
            for(int j=0; j<matrix1.numCols(); j++) {
                int index = j;
                if(j >= matrix2.numCols()) {
                    index = 0;
                }
                result[i][j] = operation.call(matrix1.get(i, j), matrix2.get(i, index));
            }
        }
        return new SimpleMatrix(result);
    }

    /**
     * Scales the matrix in place.
     */
    private void matrixMul(SimpleMatrix matrix, double times) {
        for(int i=0; i<matrix.numRows(); i++) {
            for(int j=0; j<matrix.numCols(); j++) {
                matrix.set(i, j, matrix.get(i, j) * times);
            }
        }
    }

    /**
     * Reshapes a flat array row by row into rows of the given width; data.length needs to be a
     * multiple of width, so 45 values at width 15 give 3 rows.
     */
    private SimpleMatrix getSimpleMatrix(double [] data, int width) {
        double [][]matrix = new double[data.length/width][width];
        int height = 0;
        for(int i=0; i<data.length; i++) {
            if(i!=0 && i%width==0) {
                height++;
            }
            matrix[height][i%width] = data[i];
        }
        return new SimpleMatrix(matrix);
    }

    /**
     * Elementwise squares in a new array.
     */
    private double[] getX2(double []x1) {
        double []result = new double[x1.length];
        for(int i=0; i<x1.length; i++) {
            result[i] = x1[i] * x1[i];
        }
        return result;
    }

    /**
     * Sums each consecutive block of width values into one entry, so 30 values at width 15 give 2
     * sums.
     */
    private double []getSumLines(double []x2, int width) {
        double []result = new double[x2.length/width];
        double localSum = 0;
        int index = 0;
        for(int i=0; i<x2.length; i++) {
            if(i!=0 && i%width==0) {
                result[index] = localSum;
                index++;
                localSum = 0;
            }
            localSum += x2[i];
        }
        result[index] = localSum;
        return result;
    }

    /**
     * Gaussian of the distance between two scalars, with width sigma.
     */
    private double gaussianKernel(double x1, double x2) {
        return Math.exp(-(x1-x2)*(x1-x2)/(2*sigma*sigma));
    }
}
