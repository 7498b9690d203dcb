/*
 * Pairs a measurement step with that step's data, whose class varies by step.
 */
package cn.galvilio.icdevicemanager.notify.worker.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Payload of ICWUploadEventTypeUploadDataEx: a measure step and its data.
 */
public class ICWUUploadDataExModel {
    public ICConstant.ICMeasureStep step;
    public Object model;
}
