package eu.obsalin.transportlocator;

final class OptionsSnapshot {

    private int firstOption;
    private int secondOption;
    private int thirdOption;
    private int fourthOption;

    OptionsSnapshot(TransportOptionsManager dat){
        firstOption=dat.journeyOptions;
        secondOption=dat.maxChanges;
        thirdOption=dat.maxWalkTime;
        fourthOption=dat.walkSpeed;
    }

    final void applyTo(TransportOptionsManager dat){
        dat.journeyOptions=firstOption;
        dat.maxChanges=secondOption;
        dat.maxWalkTime=thirdOption;
        dat.walkSpeed=fourthOption;
    }
}
