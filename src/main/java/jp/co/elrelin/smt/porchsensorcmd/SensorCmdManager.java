/*
 * Turns a JSON request describing sensor states and one button press into a JSON list of sensor
 * commands. getSensorCmdListJsonString parses and checks the request, finds the pressed sensor and
 * sets mIsOn to the inverse of the toggled state. makeCmdList then walks from that sensor into its
 * linked sensors, appending on/off, link, group and pairing commands to mResponseBeanList. The
 * three fields carry one request's state through every helper and are overwritten on each call, so
 * overlapping calls on one instance would mix their state.
 */
package jp.co.elrelin.smt.porchsensorcmd;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.porchsensorcmd.bean.RequestBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.ResponseBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorInOutBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorLinkLightOnOffGroupBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorLinkOnOff2Bean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorLinkOnOff3Bean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorLinkOnOffBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorOnOffBean;
import jp.co.elrelin.smt.porchsensorcmd.bean.SensorStatusBean;

public class SensorCmdManager {

    private List<ResponseBean> mResponseBeanList;
    /**
     * Target state for the whole request: true means the pressed function is being turned on.
     * Every emitted command is built against it.
     */
    private boolean mIsOn;
    private RequestBean mRequestBean;

    public String getSensorCmdListJsonString(String jsonString) throws ParameterWrongException {
        mRequestBean = JSON.parseObject(jsonString, RequestBean.class);
        if (!isJsonStringFormatRight()) {
            throw new ParameterWrongException("Json string maybe incorrect. Please check it.");
        }
        SensorStatusBean targetBean = getTargetBean(mRequestBean.getControlSensorAddr());
        if (null == targetBean) {
            throw new ParameterWrongException("Json string maybe incorrect. Please check it.");
        }


        // Button 1 toggles the sensor itself and button 2 its link function. For example, button 2
        // on a sensor whose link is on gives mIsOn false, so every sensor walked is switched off.
        if (mRequestBean.getControlBtn() == 1) {
            mIsOn = !targetBean.isSensorOnOff();
        } else {
            mIsOn = !targetBean.isSensorLinkOnOff();
        }
        mResponseBeanList = new ArrayList<>();

        // Addresses already expanded by case 2 of makeCmdList. The list is shared across the
        // recursion so that no sensor is expanded twice.
        List<String> recursiveCtrlSensorAddr = new ArrayList<>();
        // Example: button 2 on S1 (sensor on, link off, links [S2]), with S2 off and unlinked,
        // gives S1's link commands and A5 S1 to S2. It then gives S2's on command, S2's link
        // commands and A5 S2 to S1.
        makeCmdList(targetBean, mRequestBean.getControlBtn(), recursiveCtrlSensorAddr, true);
        return JSON.toJSONString(mResponseBeanList);
    }

    /**
     * The non-null address checks let the later equals calls on sensorAddr and controlSensorAddr
     * run without a null receiver.
     */
    private boolean isJsonStringFormatRight() {
        // check Json string format
        if (mRequestBean.getControlSensorAddr() == null) {
            return false;
        }
        if (mRequestBean.getControlBtn() != 1 && mRequestBean.getControlBtn() != 2) {
            return false;
        }
        if (mRequestBean.getSensorsStatus() == null || mRequestBean.getSensorsStatus().size() == 0) {
            return false;
        }
        for (SensorStatusBean sensorStatusBean : mRequestBean.getSensorsStatus()) {
            if (sensorStatusBean.getSensorAddr() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan that returns the first matching entry, so later duplicates are never chosen.
     * Returns null when nothing matches.
     */
    private SensorStatusBean getTargetBean(String sensorAddr) {
        SensorStatusBean targetBean = null;
        for (SensorStatusBean sensorStatusBean : mRequestBean.getSensorsStatus()) {
            if (sensorStatusBean.getSensorAddr().equals(sensorAddr)) {
                targetBean = sensorStatusBean;
                break;
            }
        }
        return targetBean;
    }

    /**
     * Case 1 emits the sensor's own on/off command, and case 2 emits its link commands and walks
     * its neighbours. Each case calls the other only under opposite mIsOn values: case 1 when
     * turning off with the link on, case 2 when turning on with the sensor off. The mutual
     * recursion therefore stops after one hop. Any other matchCondition adds nothing.
     */
    private void makeCmdList(SensorStatusBean targetBean, int matchCondition, List<String> recursiveCtrlSensorAddr, boolean mainCtrl) {
        switch (matchCondition) {
            case 1: {
                mResponseBeanList.add(getSensorOnOffCmd(targetBean));
                if (!mIsOn && targetBean.isSensorLinkOnOff()) {
                    makeCmdList(targetBean, 2, recursiveCtrlSensorAddr, mainCtrl);
                }
                break;
            }
            case 2: {
                // Turning the link on for a sensor that is off first switches the sensor on, so
                // its on command comes before its link commands.
                if (mIsOn && !targetBean.isSensorOnOff()) {
                    makeCmdList(targetBean, 1, recursiveCtrlSensorAddr, mainCtrl);
                }
                mResponseBeanList.addAll(getSensorLinkCmdList(targetBean));
                if (!recursiveCtrlSensorAddr.contains(targetBean.getSensorAddr())) {
                    recursiveCtrlSensorAddr.add(targetBean.getSensorAddr());
                }
                if (targetBean.getLinkSensors() == null) {
                    break;
                }
                for (String addr : targetBean.getLinkSensors()) {
                    if (!recursiveCtrlSensorAddr.contains(addr)) {
                        // Only the pressed sensor expands its neighbours, and they run with
                        // mainCtrl false, so the walk reaches direct links only.
                        if (mainCtrl) {
                            // May be null for an address absent from sensorsStatus; such an
                            // address is skipped.
                            SensorStatusBean nextSensorBean = getTargetBean(addr);
                            if (nextSensorBean != null) {
                                makeCmdList(nextSensorBean, 2, recursiveCtrlSensorAddr, false);
                            }
                        } else {
                            // A neighbour's own links are not expanded. Instead, when turning on a
                            // sensor whose link was off, it gets A5 pairing commands in both
                            // directions with each such linked sensor whose link is already on.
                            if (mIsOn && !targetBean.isSensorLinkOnOff()) {
                                for (SensorStatusBean sensorStatusBean : mRequestBean.getSensorsStatus()) {
                                    if (sensorStatusBean.getSensorAddr().equals(addr) && sensorStatusBean.isSensorLinkOnOff()) {
                                        mResponseBeanList.add(getSensorInOutCmd("A5", targetBean.getSensorAddr(), addr));
                                        mResponseBeanList.add(getSensorInOutCmd("A5", addr, targetBean.getSensorAddr()));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    private SensorOnOffBean getSensorOnOffCmd(SensorStatusBean targetBean) {
        SensorOnOffBean sensorOnOffBean = new SensorOnOffBean();
        sensorOnOffBean.setSensorAddr(targetBean.getSensorAddr());
        sensorOnOffBean.setOnOff(!targetBean.isSensorOnOff());
        return sensorOnOffBean;
    }

    /**
     * When turning off a sensor other than the pressed one, its link is left on if any of its
     * neighbours, apart from the pressed sensor, still has its link on.
     */
    private List<ResponseBean> getSensorLinkCmdList(SensorStatusBean targetBean) {
        List<ResponseBean> sensorLinkList = new ArrayList<>();
        boolean processLinkCtrl = true;
        if (!mIsOn) {
            if (!mRequestBean.getControlSensorAddr().equals(targetBean.getSensorAddr())
                    && targetBean.getLinkSensors() != null) {
                // A null linkSensors is treated like an empty list here.
                for (String sensorAddr : targetBean.getLinkSensors()) {
                    if (mRequestBean.getControlSensorAddr().equals(sensorAddr)) {
                        continue;
                    }
                    boolean isOk = true;
                    for (SensorStatusBean sensorStatusBean : mRequestBean.getSensorsStatus()) {
                        if (sensorStatusBean.getSensorAddr().equals(sensorAddr) && sensorStatusBean.isSensorLinkOnOff()) {
                            isOk = false;
                            break;
                        }
                    }
                    if (!isOk) {
                        processLinkCtrl = false;
                        break;
                    }
                }
            }
        }
        // Link commands are emitted only when the link state actually changes. Turning a link on
        // also adds the type 2 and type 3 commands, and each group number gets its own group
        // command.
        if (processLinkCtrl && mIsOn != targetBean.isSensorLinkOnOff()) {
            sensorLinkList.add(getSensorLinkOnOffCmd(targetBean));
            if (!targetBean.isSensorLinkOnOff()) {
                sensorLinkList.add(getSensorLinkOnOff2Cmd(targetBean));
                sensorLinkList.add(getSensorLinkOnOff3Cmd(targetBean));
            }
            if (targetBean.getLinkGroupNumbs() != null) {
                for (Integer groupNumb : targetBean.getLinkGroupNumbs()) {
                    sensorLinkList.add(getSensorLinkLightOnOffGroupCmd(targetBean, groupNumb));
                }
            }
        }
        if (targetBean.getLinkSensors() == null) {
            return sensorLinkList;
        }
        // The pressed sensor gets one pairing command per neighbour: A5 when turning on, A6 when
        // turning off. Any other sensor gets one toward the pressed sensor when turning on, or
        // when its link is currently on, even if its link commands were held back above.
        if (mRequestBean.getControlSensorAddr().equals(targetBean.getSensorAddr())) {
            for (String sensorAddr : targetBean.getLinkSensors()) {
                sensorLinkList.add(getSensorInOutCmd(mIsOn ? "A5" : "A6", targetBean.getSensorAddr(), sensorAddr));
            }
        } else {
            if (mIsOn || targetBean.isSensorLinkOnOff()) {
                sensorLinkList.add(getSensorInOutCmd(!mIsOn ? "A6" : "A5", targetBean.getSensorAddr(), mRequestBean.getControlSensorAddr()));
            }
        }
        return sensorLinkList;
    }

    /**
     * onOff is the inverse of the current link state, and a turn-off command also carries check
     * message id 8B.
     */
    private SensorLinkOnOffBean getSensorLinkOnOffCmd(SensorStatusBean targetBean) {
        SensorLinkOnOffBean sensorLinkOnOffBean = new SensorLinkOnOffBean();
        sensorLinkOnOffBean.setOnOff(!targetBean.isSensorLinkOnOff());
        sensorLinkOnOffBean.setSensorAddr(targetBean.getSensorAddr());
        if (!sensorLinkOnOffBean.isOnOff()) {
            sensorLinkOnOffBean.setCheckMessageId("8B");
        }
        return sensorLinkOnOffBean;
    }

    private SensorLinkOnOff2Bean getSensorLinkOnOff2Cmd(SensorStatusBean targetBean) {
        SensorLinkOnOff2Bean sensorLinkOnOff2Bean = new SensorLinkOnOff2Bean();
        sensorLinkOnOff2Bean.setOnOff(!targetBean.isSensorLinkOnOff());
        sensorLinkOnOff2Bean.setSensorAddr(targetBean.getSensorAddr());
        return sensorLinkOnOff2Bean;
    }

    private SensorLinkOnOff3Bean getSensorLinkOnOff3Cmd(SensorStatusBean targetBean) {
        SensorLinkOnOff3Bean sensorLinkOnOff3Bean = new SensorLinkOnOff3Bean();
        sensorLinkOnOff3Bean.setSensorAddr(targetBean.getSensorAddr());
        return sensorLinkOnOff3Bean;
    }

    private SensorInOutBean getSensorInOutCmd(String messageId, String sensorA, String sensorB) {
        SensorInOutBean sensorInOutBean = new SensorInOutBean();
        sensorInOutBean.setMessageId(messageId);
        sensorInOutBean.setSensorA(sensorA);
        sensorInOutBean.setSensorB(sensorB);
        return sensorInOutBean;
    }

    private SensorLinkLightOnOffGroupBean getSensorLinkLightOnOffGroupCmd(SensorStatusBean targetBean, int groupNumb) {
        SensorLinkLightOnOffGroupBean sensorLinkLightOnOffGroupBean = new SensorLinkLightOnOffGroupBean();
        sensorLinkLightOnOffGroupBean.setOnOff(!targetBean.isSensorLinkOnOff());
        sensorLinkLightOnOffGroupBean.setSensorAddr(targetBean.getSensorAddr());
        sensorLinkLightOnOffGroupBean.setGroupNumb(groupNumb);
        return sensorLinkLightOnOffGroupBean;
    }
}
