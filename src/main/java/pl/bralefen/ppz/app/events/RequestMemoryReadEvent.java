/*
 * Event asking for reads of the bank and page pairs in reqList from the device chosen by
 * desiredDevice. Both values are stored as given; the list is not copied, so later changes to the
 * caller's list show here.
 */
package pl.bralefen.ppz.app.events;

import java.util.List;

import pl.bralefen.ppz.app.models.ReadRequest;

public class RequestMemoryReadEvent {

    private List<ReadRequest> reqList;
    private int desiredDevice;

    public RequestMemoryReadEvent(List<ReadRequest> reqLis, int desiredDevice) {
        this.reqList = reqLis;
        this.desiredDevice = desiredDevice;
    }

    public List<ReadRequest> getReqList() {
        return reqList;
    }

    public void setReqList(List<ReadRequest> reqList) {
        this.reqList = reqList;
    }

    public int getDesiredDevice() {
        return desiredDevice;
    }

    public void setDesiredDevice(int desiredDevice) {
        this.desiredDevice = desiredDevice;
    }
}
