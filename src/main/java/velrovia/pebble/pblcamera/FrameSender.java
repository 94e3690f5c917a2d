/*
 * Sends the current payload from a background thread: chunk 0 first, then each further chunk after
 * raising ackCount and pausing 22 ms, until the returned offset reaches the payload length.
 */
package velrovia.pebble.pblcamera;

class FrameSender implements Runnable {
    final CameraServiceBase service;

    FrameSender(CameraServiceBase service) {
        this.service = service;
    }

    @Override
    public void run() {
        int offset = service.sendChunk(service, 0);
        while (offset < service.payload.length && offset > 0) {
            service.ackCount++;
            try {
                Thread.sleep(22);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            offset = service.sendChunk(service, offset);
        }
    }
}
