/*
 * Handler that runs a PyTorch module on a Bitmap carried in each message, on whatever thread owns
 * its Looper.
 */
package com.miverix.palm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.pytorch.IValue;
import org.pytorch.Module;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class DealHandler extends Handler {

    private Context ctx;

    public DealHandler(){
        super();
    }

    public DealHandler(Looper looper){
        super(looper);
    }

    public void setContext(Context context){
        ctx = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        System.out.println("handler-->" + Thread.currentThread().getId());
        double[] data = bundle.getDoubleArray("points");

        Bitmap im = (Bitmap)msg.obj;
        // msg.obj must be a Bitmap; it is turned into a float tensor normalized with the
        // torchvision RGB mean and standard deviation.
        Tensor input = TensorImageUtils.bitmapToFloat32Tensor(im,
                TensorImageUtils.TORCHVISION_NORM_MEAN_RGB,
                TensorImageUtils.TORCHVISION_NORM_STD_RGB
        );
        IValue i = IValue.from(input);
        // ctx is whatever setContext last stored, or null if it was never called, so setContext
        // belongs before the first message.
        Module module = PalmAgent.getInstant(ctx).module;
        double[] resultx = module.forward(i).toDoubleList();
    }
}
