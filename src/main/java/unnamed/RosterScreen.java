/*
 * Runs the main contact list screen. A ContactListModel, created in closeMenu, shows app's groups
 * and contacts, and the menus built here (options, status, group, contact, more and notification)
 * pass the chosen id to onOptionChosen. The menu handlers store their target in payload,
 * selectedContact or selectedGroup, and often set super.pendingPrompt before showing an alert or
 * text input; leftKeyPressed and onTextEntered read that prompt when the answer arrives, then
 * reset it. The screen also listens for account, phone and registration IQ replies in
 * onStanzaReceived, and handles notifications through openNotification and paintOverlay. The
 * constructor only registers the screen and builds the soft key popup, so closeMenu must run
 * before anything uses listModel.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The contact list screen. It builds the options, status, group, contact and notification menus,
 * and dispatches their ids in onOptionChosen. Answers to confirmations are routed by
 * super.pendingPrompt.
 */
public class RosterScreen extends ListScreen 
implements StreamListener, TypeAheadListener, ServerStanzaListener, TextEntryListener, StatusDialogListener, ContactListView
{      
    /**
     * Each value equals the number in its name, and these are the keys passed to
     * ChatMessage.getText and ChatMessage.formatMessage. The fields are not final, so they cannot be
     * used as switch case labels. Numbers left out of the sequence have no constant here.
     */
    public static int TEXT_1 = 1;
    /**
     * From TEXT_501 on, the values come in blocks that start just past a multiple of 500 (501,
     * 1001, 1501 and so on). The comments above the symbolic names below give each block's
     * subject.
     */
    public static int TEXT_501 = 501;
    public static int TEXT_502 = 502;
    public static int TEXT_503 = 503;
    public static int TEXT_504 = 504;
    public static int TEXT_505 = 505;
    public static int TEXT_506 = 506;
    public static int TEXT_507 = 507;
    public static int TEXT_508 = 508;
    public static int TEXT_509 = 509;
    public static int TEXT_513 = 513;
    public static int TEXT_514 = 514;
    public static int TEXT_515 = 515;
    public static int TEXT_516 = 516;
    public static int TEXT_517 = 517;
    public static int TEXT_518 = 518;
    public static int TEXT_519 = 519;
    public static int TEXT_520 = 520;
    public static int TEXT_522 = 522;
    public static int TEXT_523 = 523;
    public static int TEXT_524 = 524;
    public static int TEXT_525 = 525;
    public static int TEXT_526 = 526;
    public static int TEXT_527 = 527;
    public static int TEXT_528 = 528;
    public static int TEXT_529 = 529;
    public static int TEXT_530 = 530;
    public static int TEXT_531 = 531;
    public static int TEXT_532 = 532;
    public static int TEXT_533 = 533;
    public static int TEXT_534 = 534;
    public static int TEXT_535 = 535;
    public static int TEXT_536 = 536;
    public static int TEXT_537 = 537;
    public static int TEXT_538 = 538;
    public static int TEXT_539 = 539;
    public static int TEXT_540 = 540;
    public static int TEXT_541 = 541;
    public static int TEXT_542 = 542;
    public static int TEXT_543 = 543;
    public static int TEXT_544 = 544;
    public static int TEXT_545 = 545;
    public static int TEXT_546 = 546;
    public static int TEXT_547 = 547;
    public static int TEXT_549 = 549;
    public static int TEXT_550 = 550;
    public static int TEXT_551 = 551;
    public static int TEXT_553 = 553;
    public static int TEXT_554 = 554;
    public static int TEXT_556 = 556;
    public static int TEXT_557 = 557;
    public static int TEXT_558 = 558;
    public static int TEXT_559 = 559;
    public static int TEXT_560 = 560;
    public static int TEXT_561 = 561;
    public static int TEXT_565 = 565;
    public static int TEXT_567 = 567;
    public static int TEXT_570 = 570;
    public static int TEXT_571 = 571;
    public static int TEXT_572 = 572;
    public static int TEXT_573 = 573;
    public static int TEXT_574 = 574;
    public static int TEXT_575 = 575;
    public static int TEXT_576 = 576;
    public static int TEXT_578 = 578;
    public static int TEXT_579 = 579;
    public static int TEXT_580 = 580;
    public static int TEXT_581 = 581;
    public static int TEXT_582 = 582;
    public static int TEXT_583 = 583;
    public static int TEXT_584 = 584;
    public static int TEXT_585 = 585;
    public static int TEXT_586 = 586;
    public static int TEXT_587 = 587;
    public static int TEXT_588 = 588;
    public static int TEXT_589 = 589;
    public static int TEXT_590 = 590;
    public static int TEXT_591 = 591;
    public static int TEXT_592 = 592;
    public static int TEXT_593 = 593;
    public static int TEXT_594 = 594;
    public static int TEXT_595 = 595;
    public static int TEXT_596 = 596;
    public static int TEXT_597 = 597;
    public static int TEXT_598 = 598;
    public static int TEXT_599 = 599;
    public static int TEXT_600 = 600;
    public static int TEXT_601 = 601;
    public static int TEXT_602 = 602;
    public static int TEXT_603 = 603;
    public static int TEXT_604 = 604;
    public static int TEXT_605 = 605;
    public static int TEXT_606 = 606;
    public static int TEXT_607 = 607;
    public static int TEXT_608 = 608;
    public static int TEXT_609 = 609;
    public static int TEXT_1001 = 1001;
    public static int TEXT_1002 = 1002;
    public static int TEXT_1003 = 1003;
    public static int TEXT_1004 = 1004;
    public static int TEXT_1005 = 1005;
    public static int TEXT_1006 = 1006;
    public static int TEXT_1007 = 1007;
    public static int TEXT_1008 = 1008;
    public static int TEXT_1009 = 1009;
    public static int TEXT_1010 = 1010;
    public static int TEXT_1011 = 1011;
    public static int TEXT_1012 = 1012;
    public static int TEXT_1018 = 1018;
    public static int TEXT_1019 = 1019;
    public static int TEXT_1020 = 1020;
    public static int TEXT_1021 = 1021;
    public static int TEXT_1022 = 1022;
    public static int TEXT_1023 = 1023;
    public static int TEXT_1024 = 1024;
    public static int TEXT_1026 = 1026;
    public static int TEXT_1027 = 1027;
    public static int TEXT_1028 = 1028;
    public static int TEXT_1029 = 1029;
    public static int TEXT_1032 = 1032;
    public static int TEXT_1033 = 1033;
    public static int TEXT_1034 = 1034;
    public static int TEXT_1035 = 1035;
    public static int TEXT_1036 = 1036;
    public static int TEXT_1038 = 1038;
    public static int TEXT_1040 = 1040;
    public static int TEXT_1041 = 1041;
    public static int TEXT_1042 = 1042;
    public static int TEXT_1043 = 1043;
    public static int TEXT_1044 = 1044;
    public static int TEXT_1045 = 1045;
    public static int TEXT_1046 = 1046;
    public static int TEXT_1047 = 1047;
    public static int TEXT_1049 = 1049;
    public static int TEXT_1050 = 1050;
    public static int TEXT_1056 = 1056;
    public static int TEXT_1057 = 1057;
    public static int TEXT_1058 = 1058;
    public static int TEXT_1059 = 1059;
    public static int TEXT_1060 = 1060;
    public static int TEXT_1061 = 1061;
    public static int TEXT_1062 = 1062;
    public static int TEXT_1063 = 1063;
    public static int TEXT_1064 = 1064;
    public static int TEXT_1065 = 1065;
    public static int TEXT_1066 = 1066;
    public static int TEXT_1077 = 1077;
    public static int TEXT_1079 = 1079;
    public static int TEXT_1080 = 1080;
    public static int TEXT_1081 = 1081;
    public static int TEXT_1082 = 1082;
    public static int TEXT_1084 = 1084;
    public static int TEXT_1085 = 1085;
    public static int TEXT_1086 = 1086;
    public static int TEXT_1087 = 1087;
    public static int TEXT_1088 = 1088;
    public static int TEXT_1089 = 1089;
    public static int TEXT_1090 = 1090;
    public static int TEXT_1091 = 1091;
    public static int TEXT_1092 = 1092;
    public static int TEXT_1093 = 1093;
    public static int TEXT_1094 = 1094;
    public static int TEXT_1095 = 1095;
    public static int TEXT_1096 = 1096;
    public static int TEXT_1098 = 1098;
    public static int TEXT_1099 = 1099;
    public static int TEXT_1100 = 1100;
    public static int TEXT_1101 = 1101;
    public static int TEXT_1102 = 1102;
    public static int TEXT_1103 = 1103;
    public static int TEXT_1104 = 1104;
    public static int TEXT_1502 = 1502;
    public static int TEXT_1503 = 1503;
    public static int TEXT_1504 = 1504;
    public static int TEXT_1505 = 1505;
    public static int TEXT_1506 = 1506;
    public static int TEXT_1507 = 1507;
    public static int TEXT_1508 = 1508;
    public static int TEXT_1509 = 1509;
    public static int TEXT_1510 = 1510;
    public static int TEXT_1511 = 1511;
    public static int TEXT_1512 = 1512;
    public static int TEXT_1513 = 1513;
    public static int TEXT_1514 = 1514;
    public static int TEXT_1516 = 1516;
    public static int TEXT_1517 = 1517;
    public static int TEXT_1518 = 1518;
    public static int TEXT_1519 = 1519;
    public static int TEXT_1520 = 1520;
    public static int TEXT_1521 = 1521;
    public static int TEXT_1522 = 1522;
    public static int TEXT_1523 = 1523;
    public static int TEXT_1524 = 1524;
    public static int TEXT_1525 = 1525;
    public static int TEXT_2001 = 2001;
    public static int TEXT_2002 = 2002;
    public static int TEXT_2004 = 2004;
    public static int TEXT_2005 = 2005;
    public static int TEXT_2006 = 2006;
    public static int TEXT_2501 = 2501;
    public static int TEXT_3001 = 3001;
    public static int TEXT_3002 = 3002;
    public static int TEXT_3003 = 3003;
    public static int TEXT_3004 = 3004;
    public static int TEXT_3005 = 3005;
    public static int TEXT_3006 = 3006;
    public static int TEXT_3007 = 3007;
    public static int TEXT_3008 = 3008;
    public static int TEXT_3009 = 3009;
    public static int TEXT_3010 = 3010;
    public static int TEXT_3011 = 3011;
    public static int TEXT_3012 = 3012;
    public static int TEXT_3501 = 3501;
    public static int TEXT_3502 = 3502;
    public static int TEXT_3503 = 3503;
    public static int TEXT_3504 = 3504;
    public static int TEXT_3505 = 3505;
    public static int TEXT_3506 = 3506;
    public static int TEXT_3507 = 3507;
    public static int TEXT_3508 = 3508;
    public static int TEXT_3509 = 3509;
    public static int TEXT_3510 = 3510;
    public static int TEXT_3511 = 3511;
    public static int TEXT_3512 = 3512;
    public static int TEXT_3513 = 3513;
    public static int TEXT_3515 = 3515;
    public static int TEXT_3516 = 3516;
    public static int TEXT_3517 = 3517;
    public static int TEXT_3518 = 3518;
    public static int TEXT_3519 = 3519;
    public static int TEXT_3520 = 3520;
    public static int TEXT_3521 = 3521;
    public static int TEXT_3522 = 3522;
    public static int TEXT_3523 = 3523;
    public static int TEXT_3524 = 3524;
    public static int TEXT_3525 = 3525;
    public static int TEXT_3526 = 3526;
    public static int TEXT_3527 = 3527;
    public static int TEXT_3528 = 3528;
    public static int TEXT_3529 = 3529;
    public static int TEXT_3530 = 3530;
    public static int TEXT_3531 = 3531;
    public static int TEXT_3532 = 3532;
    public static int TEXT_3533 = 3533;
    public static int TEXT_3534 = 3534;
    public static int TEXT_3535 = 3535;
    public static int TEXT_3536 = 3536;
    public static int TEXT_3537 = 3537;
    public static int TEXT_3538 = 3538;
    public static int TEXT_3539 = 3539;
    public static int TEXT_3540 = 3540;
    public static int TEXT_3541 = 3541;
    public static int TEXT_3542 = 3542;
    public static int TEXT_3543 = 3543;
    public static int TEXT_3544 = 3544;
    public static int TEXT_3545 = 3545;
    public static int TEXT_3546 = 3546;
    public static int TEXT_3547 = 3547;
    public static int TEXT_3548 = 3548;
    public static int TEXT_4001 = 4001;
    public static int TEXT_4002 = 4002;
    public static int TEXT_4003 = 4003;
    public static int TEXT_4004 = 4004;
    public static int TEXT_4005 = 4005;
    public static int TEXT_4006 = 4006;
    public static int TEXT_4007 = 4007;
    public static int TEXT_4008 = 4008;
    public static int TEXT_4010 = 4010;
    public static int TEXT_4011 = 4011;
    public static int TEXT_4012 = 4012;
    public static int TEXT_4014 = 4014;
    public static int TEXT_4015 = 4015;
    public static int TEXT_4016 = 4016;
    public static int TEXT_4017 = 4017;
    public static int TEXT_4019 = 4019;
    public static int TEXT_4020 = 4020;
    public static int TEXT_4021 = 4021;
    public static int TEXT_4022 = 4022;
    public static int TEXT_4023 = 4023;
    public static int TEXT_4024 = 4024;
    public static int TEXT_4025 = 4025;
    public static int TEXT_4026 = 4026;
    public static int TEXT_4027 = 4027;
    public static int TEXT_4028 = 4028;
    public static int TEXT_4029 = 4029;
    public static int TEXT_4030 = 4030;
    public static int TEXT_4031 = 4031;
    public static int TEXT_4032 = 4032;
    public static int TEXT_4034 = 4034;
    public static int TEXT_4035 = 4035;
    public static int TEXT_4036 = 4036;
    public static int TEXT_4037 = 4037;
    public static int TEXT_4038 = 4038;
    public static int TEXT_4039 = 4039;
    public static int TEXT_4040 = 4040;
    public static int TEXT_4041 = 4041;
    public static int TEXT_4042 = 4042;
    public static int TEXT_4045 = 4045;
    public static int TEXT_4046 = 4046;
    public static int TEXT_4047 = 4047;
    public static int TEXT_4048 = 4048;
    public static int TEXT_4049 = 4049;
    public static int TEXT_4051 = 4051;
    public static int TEXT_4052 = 4052;
    public static int TEXT_4053 = 4053;
    public static int TEXT_4054 = 4054;
    public static int TEXT_4055 = 4055;
    public static int TEXT_4056 = 4056;
    public static int TEXT_4058 = 4058;
    public static int TEXT_4059 = 4059;
    public static int TEXT_4060 = 4060;
    public static int TEXT_4061 = 4061;
    public static int TEXT_4062 = 4062;
    public static int TEXT_4063 = 4063;
    public static int TEXT_4064 = 4064;
    public static int TEXT_4066 = 4066;
    public static int TEXT_4067 = 4067;
    public static int TEXT_4068 = 4068;
    public static int TEXT_4069 = 4069;
    public static int TEXT_4070 = 4070;
    public static int TEXT_4072 = 4072;
    public static int TEXT_4074 = 4074;
    public static int TEXT_4077 = 4077;
    public static int TEXT_4078 = 4078;
    public static int TEXT_4079 = 4079;
    public static int TEXT_4080 = 4080;
    public static int TEXT_4081 = 4081;
    public static int TEXT_4082 = 4082;
    public static int TEXT_4085 = 4085;
    public static int TEXT_4086 = 4086;
    public static int TEXT_4087 = 4087;
    public static int TEXT_4088 = 4088;
    public static int TEXT_4089 = 4089;
    public static int TEXT_4090 = 4090;
    public static int TEXT_4092 = 4092;
    public static int TEXT_4094 = 4094;
    public static int TEXT_4095 = 4095;
    public static int TEXT_4097 = 4097;
    public static int TEXT_4098 = 4098;
    public static int TEXT_4099 = 4099;
    public static int TEXT_4103 = 4103;
    public static int TEXT_4104 = 4104;
    public static int TEXT_4105 = 4105;
    public static int TEXT_4106 = 4106;
    public static int TEXT_4107 = 4107;
    public static int TEXT_4108 = 4108;
    public static int TEXT_4109 = 4109;
    public static int TEXT_4501 = 4501;
    public static int TEXT_4502 = 4502;
    public static int TEXT_5001 = 5001;
    public static int TEXT_5002 = 5002;
    public static int TEXT_5003 = 5003;
    public static int TEXT_5004 = 5004;
    public static int TEXT_5005 = 5005;
    public static int TEXT_5006 = 5006;
    public static int TEXT_5007 = 5007;
    public static int TEXT_5008 = 5008;
    public static int TEXT_5009 = 5009;
    public static int TEXT_5010 = 5010;
    public static int TEXT_5011 = 5011;
    public static int TEXT_5012 = 5012;
    public static int TEXT_5015 = 5015;
    public static int TEXT_5016 = 5016;
    public static int TEXT_5017 = 5017;
    public static int TEXT_5018 = 5018;
    public static int TEXT_5019 = 5019;
    public static int TEXT_5020 = 5020;
    public static int TEXT_5021 = 5021;
    public static int TEXT_5022 = 5022;
    public static int TEXT_5023 = 5023;
    public static int TEXT_5024 = 5024;
    public static int TEXT_5025 = 5025;
    public static int TEXT_5026 = 5026;
    public static int TEXT_5027 = 5027;
    public static int TEXT_5028 = 5028;
    public static int TEXT_5029 = 5029;
    public static int TEXT_5030 = 5030;
    public static int TEXT_5031 = 5031;
    public static int TEXT_5032 = 5032;
    public static int TEXT_5033 = 5033;
    public static int TEXT_5034 = 5034;
    public static int TEXT_5035 = 5035;
    public static int TEXT_5036 = 5036;
    public static int TEXT_5037 = 5037;
    public static int TEXT_5038 = 5038;
    public static int TEXT_5040 = 5040;
    public static int TEXT_5041 = 5041;
    public static int TEXT_5042 = 5042;
    public static int TEXT_5043 = 5043;
    public static int TEXT_5044 = 5044;
    public static int TEXT_5045 = 5045;
    public static int TEXT_5046 = 5046;
    public static int TEXT_5047 = 5047;
    public static int TEXT_5053 = 5053;
    public static int TEXT_5054 = 5054;
    public static int TEXT_5055 = 5055;
    public static int TEXT_5056 = 5056;
    public static int TEXT_5057 = 5057;
    public static int TEXT_5058 = 5058;
    public static int TEXT_5059 = 5059;
    public static int TEXT_5060 = 5060;
    public static int TEXT_5061 = 5061;
    public static int TEXT_5062 = 5062;
    public static int TEXT_5063 = 5063;
    public static int TEXT_5064 = 5064;
    public static int TEXT_5067 = 5067;
    public static int TEXT_5068 = 5068;
    public static int TEXT_5069 = 5069;
    public static int TEXT_5070 = 5070;
    public static int TEXT_5071 = 5071;
    public static int TEXT_5072 = 5072;
    public static int TEXT_5073 = 5073;
    public static int TEXT_5074 = 5074;
    public static int TEXT_5075 = 5075;
    public static int TEXT_5079 = 5079;
    public static int TEXT_5080 = 5080;
    public static int TEXT_5081 = 5081;
    public static int TEXT_5082 = 5082;
    public static int TEXT_5083 = 5083;
    public static int TEXT_5084 = 5084;
    public static int TEXT_5085 = 5085;
    public static int TEXT_5086 = 5086;
    public static int TEXT_5501 = 5501;
    public static int TEXT_5502 = 5502;
    public static int TEXT_5503 = 5503;
    public static int TEXT_5504 = 5504;
    public static int TEXT_5505 = 5505;
    public static int TEXT_5506 = 5506;
    public static int TEXT_5507 = 5507;
    public static int TEXT_5508 = 5508;
    public static int TEXT_5509 = 5509;
    public static int TEXT_5510 = 5510;
    public static int TEXT_5511 = 5511;
    public static int TEXT_5512 = 5512;
    public static int TEXT_5513 = 5513;
    public static int TEXT_5514 = 5514;
    /**
     * TEXT_5591 and TEXT_5592 are declared between 5514 and 5515. Each value is its own literal,
     * so the order of declaration changes no value.
     */
    public static int TEXT_5591 = 5591;
    public static int TEXT_5592 = 5592;
    public static int TEXT_5515 = 5515;
    public static int TEXT_5516 = 5516;
    public static int TEXT_5517 = 5517;
    public static int TEXT_5518 = 5518;
    public static int TEXT_5519 = 5519;
    public static int TEXT_5520 = 5520;
    public static int TEXT_5521 = 5521;
    public static int TEXT_5522 = 5522;
    public static int TEXT_5523 = 5523;
    public static int TEXT_5524 = 5524;
    public static int TEXT_5525 = 5525;
    public static int TEXT_5526 = 5526;
    public static int TEXT_5527 = 5527;
    public static int TEXT_5528 = 5528;
    public static int TEXT_5529 = 5529;
    public static int TEXT_5530 = 5530;
    public static int TEXT_5531 = 5531;
    public static int TEXT_5532 = 5532;
    public static int TEXT_5533 = 5533;
    public static int TEXT_5534 = 5534;
    public static int TEXT_5535 = 5535;
    public static int TEXT_5536 = 5536;
    public static int TEXT_5537 = 5537;
    public static int TEXT_5538 = 5538;
    public static int TEXT_5539 = 5539;
    public static int TEXT_5540 = 5540;
    public static int TEXT_5541 = 5541;
    public static int TEXT_5542 = 5542;
    public static int TEXT_5544 = 5544;
    public static int TEXT_5545 = 5545;
    public static int TEXT_5546 = 5546;
    public static int TEXT_5547 = 5547;
    public static int TEXT_5548 = 5548;
    public static int TEXT_5549 = 5549;
    public static int TEXT_5550 = 5550;
    public static int TEXT_5551 = 5551;
    public static int TEXT_5552 = 5552;
    public static int TEXT_5553 = 5553;
    public static int TEXT_5554 = 5554;
    public static int TEXT_5556 = 5556;
    public static int TEXT_5557 = 5557;
    public static int TEXT_5558 = 5558;
    public static int TEXT_5559 = 5559;
    public static int TEXT_5562 = 5562;
    public static int TEXT_5563 = 5563;
    public static int TEXT_5564 = 5564;
    public static int TEXT_5565 = 5565;
    public static int TEXT_5566 = 5566;
    public static int TEXT_6001 = 6001;
    public static int TEXT_6002 = 6002;
    public static int TEXT_6003 = 6003;
    public static int TEXT_6004 = 6004;
    public static int TEXT_6005 = 6005;
    public static int TEXT_6006 = 6006;
    public static int TEXT_6007 = 6007;
    public static int TEXT_6009 = 6009;
    public static int TEXT_6010 = 6010;
    public static int TEXT_6011 = 6011;
    public static int TEXT_6012 = 6012;
    public static int TEXT_6014 = 6014;
    public static int TEXT_6015 = 6015;
    public static int TEXT_6016 = 6016;
    public static int TEXT_6017 = 6017;
    public static int TEXT_6018 = 6018;
    public static int TEXT_6019 = 6019;
    public static int TEXT_6020 = 6020;
    public static int TEXT_6021 = 6021;
    public static int TEXT_6022 = 6022;
    public static int TEXT_6023 = 6023;
    public static int TEXT_6024 = 6024;
    public static int TEXT_6025 = 6025;
    public static int TEXT_6026 = 6026;
    public static int TEXT_6027 = 6027;
    public static int TEXT_6028 = 6028;
    public static int TEXT_6029 = 6029;
    public static int TEXT_6030 = 6030;
    public static int TEXT_6032 = 6032;
    public static int TEXT_6033 = 6033;
    public static int TEXT_6034 = 6034;
    public static int TEXT_6035 = 6035;
    public static int TEXT_6037 = 6037;
    public static int TEXT_6038 = 6038;
    public static int TEXT_6039 = 6039;
    public static int TEXT_6040 = 6040;
    public static int TEXT_6041 = 6041;
    public static int TEXT_6042 = 6042;
    public static int TEXT_6043 = 6043;
    public static int TEXT_6044 = 6044;
    public static int TEXT_6046 = 6046;
    public static int TEXT_6047 = 6047;
    public static int TEXT_6048 = 6048;
    public static int TEXT_6049 = 6049;
    public static int TEXT_6050 = 6050;
    public static int TEXT_6051 = 6051;
    public static int TEXT_6052 = 6052;
    public static int TEXT_6053 = 6053;
    public static int TEXT_6054 = 6054;
    public static int TEXT_6055 = 6055;
    public static int TEXT_6056 = 6056;
    public static int TEXT_6057 = 6057;
    public static int TEXT_6058 = 6058;
    public static int TEXT_6059 = 6059;
    public static int TEXT_6060 = 6060;
    public static int TEXT_6061 = 6061;
    public static int TEXT_6062 = 6062;
    public static int TEXT_6063 = 6063;
    public static int TEXT_6064 = 6064;
    public static int TEXT_6065 = 6065;
    public static int TEXT_6068 = 6068;
    public static int TEXT_6069 = 6069;
    public static int TEXT_6070 = 6070;
    public static int TEXT_6071 = 6071;
    public static int TEXT_6072 = 6072;
    public static int TEXT_6073 = 6073;
    public static int TEXT_6074 = 6074;
    public static int TEXT_6075 = 6075;
    public static int TEXT_6501 = 6501;
    public static int TEXT_6502 = 6502;
    public static int TEXT_6503 = 6503;
    public static int TEXT_6504 = 6504;
    public static int TEXT_7001 = 7001;
    public static int TEXT_7002 = 7002;
    public static int TEXT_7003 = 7003;
    public static int TEXT_7004 = 7004;
    public static int TEXT_7005 = 7005;
    public static int TEXT_7006 = 7006;
    public static int TEXT_7007 = 7007;
    public static int TEXT_7008 = 7008;
    public static int TEXT_7009 = 7009;
    public static int TEXT_7010 = 7010;
    public static int TEXT_7011 = 7011;
    public static int TEXT_7501 = 7501;
    public static int TEXT_7502 = 7502;
    public static int TEXT_7503 = 7503;
    public static int TEXT_7504 = 7504;
    public static int TEXT_7505 = 7505;
    public static int TEXT_8001 = 8001;
    public static int TEXT_8002 = 8002;
    public static int TEXT_8003 = 8003;
    public static int TEXT_8501 = 8501;
    public static int TEXT_8502 = 8502;
    public static int TEXT_8503 = 8503;
    public static int TEXT_8504 = 8504;
    public static int TEXT_8505 = 8505;
    public static int TEXT_8506 = 8506;
    public static int TEXT_8507 = 8507;
    public static int TEXT_8508 = 8508;
    public static int TEXT_8509 = 8509;
    public static int TEXT_8510 = 8510;
    public static int TEXT_8511 = 8511;
    public static int TEXT_9001 = 9001;
    public static int TEXT_9002 = 9002;
    public static int TEXT_9003 = 9003;
    public static int TEXT_9004 = 9004;
    public static int TEXT_9005 = 9005;
    public static int TEXT_9006 = 9006;
    public static int TEXT_9007 = 9007;
    public static int TEXT_9501 = 9501;
    public static int TEXT_9502 = 9502;
    public static int TEXT_9503 = 9503;
    public static int TEXT_9504 = 9504;
    public static int TEXT_9505 = 9505;
    public static int TEXT_9507 = 9507;
    public static int TEXT_9508 = 9508;
    public static int TEXT_10001 = 10001;
    public static int TEXT_10002 = 10002;
    public static int TEXT_10003 = 10003;
    public static int TEXT_10004 = 10004;
    public static int TEXT_10005 = 10005;
    public static int TEXT_10006 = 10006;
    public static int TEXT_10007 = 10007;
    public static int TEXT_10008 = 10008;
    public static int TEXT_10009 = 10009;
    public static int TEXT_10010 = 10010;
    public static int TEXT_10501 = 10501;
    public static int TEXT_10503 = 10503;
    public static int TEXT_10504 = 10504;
    public static int TEXT_10505 = 10505;
    public static int TEXT_10506 = 10506;
    public static int TEXT_10507 = 10507;
    public static int TEXT_10508 = 10508;
    public static int TEXT_10509 = 10509;
    public static int TEXT_10510 = 10510;
    public static int TEXT_10511 = 10511;
    public static int TEXT_11001 = 11001;
    public static int TEXT_11002 = 11002;
    public static int TEXT_11003 = 11003;
    public static int TEXT_11004 = 11004;
    public static int TEXT_11005 = 11005;
    public static int TEXT_11006 = 11006;
    public static int TEXT_11008 = 11008;
    public static int TEXT_11009 = 11009;
    public static int TEXT_11010 = 11010;
    public static int TEXT_11011 = 11011;
    public static int TEXT_11013 = 11013;
    public static int TEXT_11014 = 11014;
    public static int TEXT_11015 = 11015;
    public static int TEXT_11016 = 11016;
    public static int TEXT_11017 = 11017;
    public static int TEXT_11018 = 11018;
    public static int TEXT_11019 = 11019;
    public static int TEXT_11504 = 11504;
    public static int TEXT_11505 = 11505;
    public static int TEXT_11507 = 11507;
    public static int TEXT_11508 = 11508;
    public static int TEXT_11509 = 11509;
    public static int TEXT_11510 = 11510;
    public static int TEXT_11511 = 11511;
    public static int TEXT_11512 = 11512;
    public static int TEXT_12002 = 12002;
    public static int TEXT_12003 = 12003;
    public static int TEXT_12004 = 12004;
    public static int TEXT_12005 = 12005;
    public static int TEXT_12006 = 12006;
    public static int TEXT_12007 = 12007;
    public static int TEXT_12008 = 12008;
    public static int TEXT_12009 = 12009;
    public static int TEXT_12010 = 12010;
    public static int TEXT_12011 = 12011;
    public static int TEXT_12012 = 12012;
    public static int TEXT_12013 = 12013;
    public static int TEXT_12014 = 12014;
    public static int TEXT_12015 = 12015;
    public static int TEXT_12016 = 12016;
    public static int TEXT_12017 = 12017;
    public static int TEXT_12018 = 12018;
    public static int TEXT_12019 = 12019;
    public static int TEXT_12020 = 12020;
    public static int TEXT_12021 = 12021;
    public static int TEXT_12022 = 12022;
    public static int TEXT_12501 = 12501;
    public static int TEXT_12502 = 12502;
    public static int TEXT_12503 = 12503;
    public static int TEXT_12504 = 12504;
    public static int TEXT_12505 = 12505;
    public static int TEXT_12506 = 12506;
    public static int TEXT_12507 = 12507;
    public static int TEXT_12508 = 12508;
    public static int TEXT_12509 = 12509;
    public static int TEXT_12510 = 12510;
    public static int TEXT_12512 = 12512;
    public static int TEXT_12513 = 12513;
    public static int TEXT_12514 = 12514;
    public static int TEXT_12515 = 12515;
    public static int TEXT_12516 = 12516;
    public static int TEXT_12517 = 12517;
    public static int TEXT_12518 = 12518;
    public static int TEXT_12519 = 12519;
    public static int TEXT_12520 = 12520;
    public static int TEXT_12521 = 12521;
    public static int TEXT_12522 = 12522;
    public static int TEXT_12523 = 12523;
    public static int TEXT_12524 = 12524;
    public static int TEXT_12525 = 12525;
    public static int TEXT_12526 = 12526;
    public static int TEXT_12527 = 12527;
    public static int TEXT_12528 = 12528;
    public static int TEXT_12529 = 12529;
    public static int TEXT_12530 = 12530;
    public static int TEXT_12531 = 12531;
    public static int TEXT_12532 = 12532;
    public static int TEXT_12533 = 12533;
    public static int TEXT_13002 = 13002;
    public static int TEXT_13004 = 13004;
    public static int TEXT_13005 = 13005;
    public static int TEXT_13006 = 13006;
    public static int TEXT_13007 = 13007;
    public static int TEXT_13008 = 13008;
    public static int TEXT_13009 = 13009;
    public static int TEXT_13010 = 13010;
    public static int TEXT_13011 = 13011;
    public static int TEXT_13012 = 13012;
    public static int TEXT_13013 = 13013;
    public static int TEXT_13014 = 13014;
    public static int TEXT_13015 = 13015;
    public static int TEXT_13501 = 13501;
    public static int TEXT_13502 = 13502;
    public static int TEXT_13503 = 13503;
    public static int TEXT_13504 = 13504;
    public static int TEXT_13505 = 13505;
    public static int TEXT_14001 = 14001;
    public static int TEXT_14002 = 14002;
    public static int TEXT_14003 = 14003;
    public static int TEXT_14004 = 14004;
    public static int TEXT_14005 = 14005;
    public static int TEXT_14006 = 14006;
    public static int TEXT_14501 = 14501;
    public static int TEXT_15001 = 15001;
    public static int TEXT_15002 = 15002;
    public static int TEXT_15003 = 15003;
    public static int TEXT_15004 = 15004;
    public static int TEXT_15005 = 15005;
    public static int TEXT_15006 = 15006;
    public static int TEXT_15007 = 15007;
    public static int TEXT_15008 = 15008;
    public static int TEXT_15009 = 15009;
    public static int TEXT_15010 = 15010;
    public static int TEXT_15011 = 15011;
    public static int TEXT_15012 = 15012;
    public static int TEXT_15501 = 15501;
    public static int TEXT_15502 = 15502;
    public static int TEXT_15503 = 15503;
    public static int TEXT_15504 = 15504;
    public static int TEXT_15505 = 15505;
    public static int TEXT_15506 = 15506;
    public static int TEXT_15507 = 15507;
    public static int TEXT_15508 = 15508;
    public static int TEXT_15509 = 15509;
    public static int TEXT_15510 = 15510;
    public static int TEXT_15511 = 15511;

    /**
     * Symbolic names of text ids. Each one names a TEXT_ constant above, in the block of 500 ids
     * whose resource file holds its text (see ChatMessage.getText).
     */
    // 1-500: application name
    public static final int APP_NAME = TEXT_1;
    // 501-1000: titles
    public static final int ABOUT_TITLE = TEXT_501;
    public static final int PHONE_NUMBER_TITLE = TEXT_502;
    public static final int ACCOUNT_TITLE = TEXT_503;
    public static final int ALERTS_TITLE = TEXT_507;
    public static final int BUZZ_TITLE = TEXT_513;
    public static final int CALL_REQUEST_TITLE = TEXT_514;
    public static final int CAMERA_TITLE = TEXT_515;
    public static final int COMPOSE_TITLE = TEXT_516;
    public static final int CONNECTION_TITLE = TEXT_517;
    public static final int BUZZ_DIALOG_TITLE = TEXT_518;
    public static final int CALL_WITH_TITLE = TEXT_519;
    public static final int CONTACT_HEADER = TEXT_520;
    public static final int DEFAULT_TITLE = TEXT_522;
    public static final int DEFAULT_TITLE_TEXT = TEXT_523;
    public static final int DISPLAY_TITLE = TEXT_525;
    public static final int EDIT_DETAILS_TITLE = TEXT_526;
    public static final int EMAIL_TITLE = TEXT_527;
    public static final int WAIT_DETAIL_TEXT = TEXT_528;
    public static final int INCOMING_TITLE = TEXT_531;
    public static final int INVITE_TITLE = TEXT_532;
    public static final int PASSWORD_CHECK_TITLE = TEXT_533;
    public static final int PHONE_TITLE = TEXT_534;
    public static final int SIGNING_OUT_TEXT = TEXT_535;
    public static final int REPLY_TITLE = TEXT_536;
    public static final int RESULTS_TITLE = TEXT_537;
    public static final int SEARCH_TITLE = TEXT_538;
    public static final int SETTINGS_TITLE = TEXT_539;
    public static final int SIGN_IN_TITLE = TEXT_540;
    public static final int STATISTICS_TITLE = TEXT_541;
    public static final int CONNECTION_ERROR_TITLE = TEXT_542;
    public static final int SECURITY_ERROR_TITLE = TEXT_543;
    public static final int FROM_TITLE_FORMAT = TEXT_544;
    public static final int MISSED_CALL_TITLE_FORMAT = TEXT_545;
    public static final int TRANSPORT_TITLE = TEXT_546;
    public static final int TRANSPORT_LIST_TITLE = TEXT_547;
    public static final int TXT_CHATS_TITLE = TEXT_550;
    public static final int TXT_COMPOSE_TITLE = TEXT_553;
    public static final int TXT_ROOM_USERS_TITLE = TEXT_554;
    public static final int TXT_MODERATION_TITLE = TEXT_556;
    public static final int TITLE_ROOM_NAME_SEARCH = TEXT_557;
    public static final int TITLE_ROOM_LIST = TEXT_558;
    public static final int TITLE_ROOM_SEARCH = TEXT_559;
    public static final int TITLE_ROOM_CREATE = TEXT_560;
    public static final int TITLE_ROOM_PASSWORD = TEXT_561;
    public static final int WAIT_TITLE = TEXT_565;
    public static final int INFO_DIALOG_TITLE = TEXT_567;
    public static final int NOTICE_TITLE = TEXT_570;
    public static final int MESSAGE_TITLE = TEXT_571;
    public static final int smileyTitle = TEXT_572;
    public static final int MENU_TITLE = TEXT_573;
    public static final int TXT_SMILEYS = TEXT_574;
    // 1001-1500: commands and soft keys
    public static final int BACK = TEXT_1001;
    public static final int BACK_COMMAND = TEXT_1002;
    public static final int CANCEL_COMMAND = TEXT_1003;
    public static final int CMD_CANCEL = TEXT_1004;
    public static final int CMD_OK = TEXT_1006;
    public static final int CMD_CLOSE = TEXT_1007;
    public static final int CMD_LATER = TEXT_1008;
    public static final int CMD_SETUP = TEXT_1009;
    public static final int CMD_SKIP = TEXT_1010;
    public static final int EXIT_COMMAND = TEXT_1011;
    public static final int MORE_COMMAND = TEXT_1012;
    public static final int OK_COMMAND = TEXT_1018;
    public static final int OPEN_COMMAND = TEXT_1019;
    public static final int RESET_COMMAND = TEXT_1021;
    public static final int SAVE_COMMAND = TEXT_1022;
    public static final int SEARCH_COMMAND = TEXT_1024;
    public static final int SEND = TEXT_1026;
    public static final int SEND_COMMAND = TEXT_1027;
    public static final int SOFTKEY_HELP = TEXT_1028;
    public static final int SOFTKEY_BACK = TEXT_1029;
    public static final int SOFTKEY_YES = TEXT_1032;
    public static final int SOFTKEY_NO = TEXT_1033;
    public static final int SOFTKEY_CLOSE = TEXT_1034;
    public static final int SOFTKEY_CONTINUE = TEXT_1035;
    public static final int SOFTKEY_EDIT = TEXT_1036;
    public static final int SOFTKEY_EDIT_NUMBER = TEXT_1040;
    public static final int SOFTKEY_FORGOT_PASSWORD = TEXT_1041;
    public static final int SOFTKEY_MAIN_MENU = TEXT_1042;
    public static final int SOFTKEY_OK = TEXT_1043;
    public static final int SOFTKEY_RECONNECT = TEXT_1044;
    public static final int SOFTKEY_TRY_AGAIN = TEXT_1045;
    public static final int SOFTKEY_STOP = TEXT_1046;
    public static final int SOFTKEY_SEARCH = TEXT_1047;
    public static final int SOFTKEY_FORM_RIGHT = TEXT_1049;
    public static final int SOFTKEY_LIST_RIGHT = TEXT_1050;
    public static final int SOFTKEY_MORE = TEXT_1056;
    public static final int SOFTKEY_CREATE = TEXT_1057;
    public static final int SOFTKEY_CONFIRM = TEXT_1058;
    public static final int CALL_ACTION = TEXT_1059;
    public static final int TXT_WRITE = TEXT_1060;
    public static final int TXT_BACK = TEXT_1061;
    public static final int TXT_KICK = TEXT_1063;
    public static final int TXT_BAN = TEXT_1064;
    public static final int TXT_UNBAN = TEXT_1065;
    public static final int TXT_GRANT = TEXT_1066;
    public static final int MENU_HINT_TEXT = TEXT_1077;
    public static final int MENU_LEFT_TEXT = TEXT_1079;
    public static final int MENU_RIGHT_TEXT = TEXT_1080;
    public static final int SEND_LABEL = TEXT_1081;
    public static final int CANCEL_LABEL = TEXT_1084;
    public static final int QUICK_MESSAGE_COMMAND = TEXT_1085;
    public static final int INSERT_SMILEY_COMMAND = TEXT_1086;
    public static final int okLabel = TEXT_1087;
    public static final int laterLabel = TEXT_1088;
    public static final int declineLabel = TEXT_1089;
    public static final int rightKeyLabel = TEXT_1090;
    // 1501-2000: sign-in and account
    public static final int NEW_ACCOUNT_OPTION = TEXT_1502;
    public static final int EXISTING_ACCOUNT_OPTION = TEXT_1503;
    public static final int RETRIEVE_PASSWORD_LINK = TEXT_1504;
    public static final int NEW_ACCOUNT_INFO = TEXT_1505;
    public static final int LOGIN_INFO = TEXT_1506;
    public static final int USERNAME_LABEL = TEXT_1507;
    public static final int PASSWORD_LABEL = TEXT_1508;
    public static final int CONFIRM_PASSWORD_LABEL = TEXT_1509;
    public static final int EMAIL_LABEL = TEXT_1510;
    public static final int EMAIL_NOTE = TEXT_1511;
    public static final int LOGIN_CHECKBOX_LABEL = TEXT_1512;
    public static final int PASSWORD_CHECK_INFO = TEXT_1513;
    public static final int PHONE_INFO = TEXT_1514;
    public static final int PHONE_LABEL = TEXT_1516;
    public static final int MISSING_FIELD_ERROR = TEXT_1517;
    public static final int INVALID_FIELD_ERROR = TEXT_1518;
    public static final int PASSWORD_MISMATCH = TEXT_1519;
    public static final int INVALID_EMAIL = TEXT_1520;
    public static final int EMPTY_PASSWORD = TEXT_1521;
    public static final int WRONG_PASSWORD = TEXT_1522;
    public static final int INVALID_PHONE = TEXT_1523;
    public static final int EMPTY_PHONE = TEXT_1524;
    public static final int PASSWORD_REQUEST_REPLY = TEXT_1525;
    // 2001-2500: community accounts
    public static final int TRANSPORT_LOGIN_INFO = TEXT_2001;
    public static final int USERNAME_FIELD = TEXT_2002;
    public static final int PASSWORD_FIELD = TEXT_2004;
    public static final int NOT_SUPPORTED = TEXT_2005;
    public static final int REGISTERED_MARK = TEXT_2006;
    // 3001-3500: chat
    public static final int OWN_NICK_TEXT = TEXT_3001;
    public static final int FROM_NOTICE_FORMAT = TEXT_3002;
    public static final int TXT_STATUS_CHANGED = TEXT_3003;
    public static final int TXT_TYPING = TEXT_3004;
    public static final int TXT_GROUP_MEMBER_JOINED = TEXT_3005;
    public static final int TXT_GROUP_MEMBER_LEFT = TEXT_3006;
    public static final int groupInvite = TEXT_3007;
    public static final int FROM_LABEL = TEXT_3008;
    public static final int TXT_TOO_MANY_PARTICIPANTS = TEXT_3009;
    public static final int TXT_NO_CALLABLE_MEMBERS = TEXT_3010;
    public static final int TXT_NOT_ONLINE = TEXT_3011;
    public static final int TXT_ALREADY_IN_CONTACTS = TEXT_3012;
    // 3501-4000: chat rooms
    public static final int INFO_ROOM_NAME_SEARCH = TEXT_3501;
    public static final int LABEL_SEARCH_TEXT = TEXT_3502;
    public static final int LABEL_SEARCH_CHECKBOX = TEXT_3503;
    public static final int FORMAT_RESULT_RANGE = TEXT_3504;
    public static final int FORMAT_RESULT_SINGLE = TEXT_3505;
    public static final int INFO_ROOM_SEARCH = TEXT_3506;
    public static final int INFO_CREATE_ROOM = TEXT_3507;
    public static final int INFO_CREATE_PROTECTED_ROOM = TEXT_3508;
    public static final int LABEL_ROOM_NAME = TEXT_3509;
    public static final int INFO_SET_PASSWORD = TEXT_3510;
    public static final int LABEL_PASSWORD = TEXT_3511;
    public static final int LABEL_CONFIRM_PASSWORD = TEXT_3512;
    public static final int INFO_ROOM_PASSWORD = TEXT_3513;
    public static final int MSG_NO_ROOMS_FOUND = TEXT_3515;
    public static final int MSG_REQUEST_FAILED = TEXT_3516;
    public static final int MSG_JOINING_ROOM = TEXT_3517;
    public static final int MSG_SEARCHING_ROOMS = TEXT_3518;
    public static final int FORMAT_FIELD_REQUIRED = TEXT_3519;
    public static final int MSG_CREATING_ROOM = TEXT_3520;
    public static final int MSG_INVALID_ROOM_NAME = TEXT_3521;
    public static final int MSG_EMPTY_ROOM_NAME = TEXT_3522;
    public static final int MSG_SETTING_ROOM_PASSWORD = TEXT_3523;
    public static final int MSG_PASSWORDS_DIFFER = TEXT_3524;
    public static final int TXT_ROOM_NOTICE = TEXT_3525;
    public static final int TXT_ROOM_USER_JOINED = TEXT_3526;
    public static final int TXT_ROOM_USER_LEFT = TEXT_3527;
    public static final int TXT_ROOM_USER_BANNED = TEXT_3528;
    public static final int TXT_ROOM_USER_KICKED = TEXT_3529;
    /**
     * It is declared among the 3520s but takes 3548, the highest room notice id. Its place in the
     * list has no effect on its value.
     */
    public static final int TXT_ROOM_USER_MODERATOR = TEXT_3548;
    public static final int TXT_LOADING_ROOM_USERS = TEXT_3530;
    public static final int TXT_LOADING_USER_LIST = TEXT_3531;
    public static final int TXT_NO_USERS_TO_BAN = TEXT_3532;
    public static final int TXT_NO_USERS_TO_KICK = TEXT_3533;
    public static final int TXT_NO_NON_MODERATORS = TEXT_3534;
    public static final int TXT_NO_BANNED_USERS = TEXT_3535;
    public static final int TXT_REQUEST_FAILED = TEXT_3536;
    public static final int TXT_ROOM_USERS_HEADER = TEXT_3537;
    public static final int TXT_ROOM_USERS = TEXT_3538;
    public static final int TXT_MODERATION = TEXT_3539;
    public static final int TXT_LEAVE_ROOM = TEXT_3540;
    public static final int TXT_KICK_USER = TEXT_3541;
    public static final int TXT_BAN_USER = TEXT_3542;
    public static final int TXT_UNBAN_USER = TEXT_3543;
    public static final int TXT_GRANT_MODERATOR = TEXT_3544;
    public static final int TXT_ADD_CONTACT = TEXT_3545;
    public static final int TXT_START_CHAT = TEXT_3546;
    public static final int TXT_VIEW_USER = TEXT_3547;
    // 4001-4500: menus
    public static final int BUZZ_OPTION = TEXT_4004;
    public static final int SEND_FILE_OPTION = TEXT_4007;
    public static final int TXT_INSERT_SMILEY = TEXT_4011;
    public static final int CHAT_OPTION = TEXT_4014;
    public static final int GO_TO_CHAT_OPTION = TEXT_4015;
    public static final int TXT_QUICK_MESSAGE = TEXT_4035;
    public static final int TXT_CLOSE_ALL = TEXT_4045;
    public static final int TXT_CLOSE_CHAT = TEXT_4046;
    public static final int TXT_CALL = TEXT_4051;
    public static final int TXT_EDIT_CONTACT = TEXT_4059;
    public static final int TXT_BUZZ = TEXT_4060;
    public static final int TXT_GROUP_CALL = TEXT_4066;
    public static final int TXT_INVITE = TEXT_4067;
    public static final int TXT_GROUP_MEMBERS = TEXT_4068;
    public static final int TXT_LEAVE_GROUP = TEXT_4069;
    public static final int CONTACT_OPTIONS = TEXT_4070;
    public static final int FORWARD_OPTION = TEXT_4072;
    public static final int DELETE_OPTION = TEXT_4085;
    public static final int MENU_REPORT_CRASHLOG = TEXT_4086;
    public static final int MENU_GO_HOME = TEXT_4087;
    public static final int SELECT_COMMAND = TEXT_4088;
    public static final int ADD_CONTACT_COMMAND = TEXT_4089;
    public static final int FREE_CALL_OPTION = TEXT_4094;
    public static final int CMD_CHANGE = TEXT_4103;
    public static final int CMD_REMOVE = TEXT_4104;
    // 4501-5000: server connection
    public static final int CONNECT_RETRY = TEXT_4501;
    public static final int CONNECT_FAILED = TEXT_4502;
    // 5001-5500: settings
    public static final int SHOW_STATUS_OPTION = TEXT_5001;
    public static final int PLAY_SOUNDS_OPTION = TEXT_5002;
    public static final int TYPING_NOTICE_OPTION = TEXT_5003;
    public static final int AUTO_SIGN_IN_OPTION = TEXT_5004;
    public static final int KEEP_CONTACTS_OPTION = TEXT_5005;
    public static final int VIBRATE_OPTION = TEXT_5006;
    public static final int HIDE_OPTION = TEXT_5007;
    public static final int CALL_ALERT_LABEL = TEXT_5011;
    public static final int CHAT_ALERT_LABEL = TEXT_5015;
    public static final int MESSAGE_ALERT_LABEL = TEXT_5016;
    public static final int VOLUME_LABEL = TEXT_5017;
    public static final int VIBRATION_LABEL = TEXT_5018;
    public static final int STATS_SINCE_LABEL = TEXT_5019;
    public static final int SENT_DATA_FORMAT = TEXT_5020;
    public static final int RECEIVED_DATA_FORMAT = TEXT_5021;
    public static final int VERSION_LABEL = TEXT_5022;
    public static final int COPYRIGHT_LABEL = TEXT_5023;
    public static final int PLATFORM_LABEL = TEXT_5024;
    public static final int CONNECTION_LABEL = TEXT_5025;
    public static final int CONTACT_US_LINK = TEXT_5026;
    public static final int CONNECTION_PROMPT = TEXT_5027;
    public static final int TCP_OPTION = TEXT_5028;
    public static final int HTTP_OPTION = TEXT_5029;
    public static final int AUTO_OPTION = TEXT_5030;
    public static final int LIST_TEXT_SIZE_LABEL = TEXT_5031;
    public static final int CHAT_TEXT_SIZE_LABEL = TEXT_5032;
    public static final int SMALL_OPTION = TEXT_5033;
    public static final int MEDIUM_OPTION = TEXT_5034;
    public static final int LARGE_OPTION = TEXT_5035;
    public static final int DEFAULT_RESOLUTION_OPTION = TEXT_5036;
    public static final int CAMERA_TEST_LINK = TEXT_5037;
    public static final int CAMERA_HINT = TEXT_5038;
    public static final int CAMERA_CHECK_TEXT = TEXT_5040;
    public static final int CAMERA_ERROR_TEXT = TEXT_5041;
    public static final int SYNCING_CONTACTS_TEXT = TEXT_5042;
    public static final int RESET_STATS_CONFIRM = TEXT_5043;
    public static final int SNAPSHOT_SIZE_FORMAT = TEXT_5044;
    public static final int MEDIA_ERROR = TEXT_5045;
    public static final int SECURITY_ERROR = TEXT_5046;
    public static final int PHONE_NUMBER_HEADER = TEXT_5047;
    public static final int PHONE_REGISTERED_INFO = TEXT_5053;
    public static final int PHONE_INTRO = TEXT_5054;
    public static final int CONTINENT_HEADER = TEXT_5055;
    public static final int CONTINENT_AFRICA = TEXT_5056;
    public static final int CONTINENT_ANTARCTICA = TEXT_5057;
    public static final int CONTINENT_ASIA = TEXT_5058;
    public static final int CONTINENT_EUROPE = TEXT_5059;
    public static final int CONTINENT_NORTH_AMERICA = TEXT_5060;
    public static final int CONTINENT_OCEANIA = TEXT_5061;
    public static final int CONTINENT_SOUTH_AMERICA = TEXT_5062;
    public static final int COUNTRY_HEADER = TEXT_5063;
    public static final int PHONE_ENTRY_INFO = TEXT_5064;
    public static final int PHONE_NUMBER_FIELD = TEXT_5067;
    public static final int PHONE_CONFIRM_INFO = TEXT_5068;
    public static final int EMAIL_INFO = TEXT_5069;
    public static final int EMAIL_FIELD = TEXT_5070;
    public static final int ERROR_PHONE_LOOKUP = TEXT_5071;
    public static final int ERROR_INVALID_EMAIL = TEXT_5072;
    public static final int ERROR_FIELD_MISSING = TEXT_5073;
    public static final int PHONE_NOT_VALIDATED = TEXT_5074;
    // 5501-6000: contacts
    public static final int SEVERAL_CONTACTS = TEXT_5501;
    public static final int DEFAULT_CONTACT_NAME = TEXT_5502;
    public static final int BUZZED_YOU_FORMAT = TEXT_5503;
    public static final int CONTACT_NOTICE = TEXT_5504;
    public static final int CONTACT_PENDING_NOTICE = TEXT_5505;
    public static final int VIRTUAL_CONTACT_ADDED = TEXT_5506;
    public static final int VIRTUAL_CONTACT_CREATED = TEXT_5507;
    public static final int MESSAGES_SENT = TEXT_5508;
    /**
     * Case 105 of onOptionChosen shows this text when getFocusedContacts returns an empty array.
     */
    public static final int NOTHING_SELECTED = TEXT_5509;
    public static final int CONTACT_LIST_HEADER = TEXT_5510;
    public static final int NO_CONTACTS = TEXT_5511;
    public static final int DISMISS_CONFIRM = TEXT_5512;
    public static final int VOICE_MESSAGE_FORMAT = TEXT_5513;
    // 6001-6500: information and progress
    public static final int CONNECTING_TEXT = TEXT_6001;
    public static final int CONNECTING_MESSAGE = TEXT_6002;
    public static final int PROGRESS_PHONE_REMOVE = TEXT_6003;
    public static final int PROGRESS_UNREGISTER = TEXT_6004;
    public static final int PROGRESS_COUNTRY_LIST = TEXT_6005;
    public static final int PROGRESS_REGISTER = TEXT_6007;
    public static final int PROGRESS_PHONE_CHECK = TEXT_6009;
    public static final int PROGRESS_PHONE_LOOKUP = TEXT_6010;
    public static final int PROGRESS_PHONE_SAVE = TEXT_6011;
    public static final int PROGRESS_EMAIL_UPDATE = TEXT_6012;
    public static final int PROGRESS_REGISTRATION_CHECK = TEXT_6016;
    public static final int PHONE_VALIDATED = TEXT_6017;
    public static final int EMAIL_UPDATED = TEXT_6018;
    public static final int TRANSPORT_REGISTERED = TEXT_6019;
    public static final int TRANSPORT_UNREGISTERED = TEXT_6020;
    public static final int TRANSPORT_ALREADY_REGISTERED = TEXT_6021;
    public static final int ASK_UNREGISTER = TEXT_6022;
    public static final int SIGN_IN_FAILED_NOTICE = TEXT_6023;
    public static final int GTALK_NOTICE = TEXT_6024;
    public static final int SIGN_IN_SUCCESS = TEXT_6025;
    public static final int ROAMING_INFO = TEXT_6026;
    public static final int SERVER_NOTICE = TEXT_6027;
    public static final int INVOICING_NOTICE = TEXT_6028;
    public static final int INVITE_SENT = TEXT_6029;
    public static final int INVITE_FAILED = TEXT_6030;
    public static final int SECURITY_ERROR_TEXT = TEXT_6032;
    public static final int CONNECTION_DENIED_TEXT = TEXT_6033;
    public static final int PASSWORD_REQUEST_ERROR = TEXT_6034;
    public static final int SMS_SENDING = TEXT_6035;
    public static final int CALL_REQUEST = TEXT_6037;
    public static final int WAITING_LABEL = TEXT_6038;
    public static final int PROGRESS_LABEL = TEXT_6039;
    public static final int UNREACHABLE_MESSAGE = TEXT_6040;
    public static final int RETRY_MESSAGE = TEXT_6041;
    public static final int INCOMING_MESSAGE = TEXT_6042;
    public static final int AUTO_DETECT_OPTION = TEXT_6043;
    public static final int DETECT_MESSAGE = TEXT_6047;
    public static final int DETECT_FAILED_MESSAGE = TEXT_6048;
    // 6501-7000: message composer
    public static final int COMPOSE_HINT = TEXT_6501;
    public static final int REPLY_HINT = TEXT_6502;
    public static final int INVITE_HINT = TEXT_6503;
    // 7001-7500: buzz
    public static final int BUZZ_INFO = TEXT_7001;
    public static final int BUZZ_CHECKBOX = TEXT_7002;
    public static final int BUZZ_SAVED = TEXT_7003;
    public static final int PROGRESS_BUZZ_SETTING = TEXT_7004;
    // 9501-10000: errors
    public static final int ERROR_NOT_ACCEPTABLE = TEXT_9502;
    public static final int ERROR_REQUEST_FAILED = TEXT_9503;
    public static final int ERROR_REGISTER_FAILED = TEXT_9504;
    public static final int ERROR_UNREGISTER_FAILED = TEXT_9505;
    public static final int ERROR_NO_VALIDATION_CODE = TEXT_9507;
    public static final int STORAGE_FULL_FORMAT = TEXT_9508;
    // 10001-10500: groups
    public static final int DEFAULT_GROUP = TEXT_10004;
    // 10501-11000: connection choice
    public static final int CHOICE_MESSAGE = TEXT_10501;
    public static final int CHOICE_FIRST_OPTION = TEXT_10503;
    public static final int CHOICE_SECOND_OPTION = TEXT_10504;
    public static final int CHOICE_THIRD_OPTION = TEXT_10505;
    public static final int CHOICE_EXTRA_MESSAGE = TEXT_10506;
    public static final int CHOICE_EXTRA_FIRST_OPTION = TEXT_10507;
    public static final int CHOICE_ALTERNATE_MESSAGE = TEXT_10508;
    public static final int CHOICE_ALTERNATE_SECOND_OPTION = TEXT_10509;
    public static final int REMEMBER_CHOICE = TEXT_10510;
    public static final int CONNECTION_CHOICE_HINT = TEXT_10511;
    // 11001-11500: profile
    public static final int DATE_HEADER = TEXT_11001;
    public static final int DAY_LABEL = TEXT_11002;
    public static final int MONTH_LABEL = TEXT_11003;
    public static final int YEAR_LABEL = TEXT_11004;
    public static final int GENDER_HEADER = TEXT_11005;
    public static final int OPTION_NONE = TEXT_11006;
    public static final int GENDER_MALE = TEXT_11008;
    public static final int GENDER_FEMALE = TEXT_11009;
    public static final int COUNTRY_LABEL = TEXT_11010;
    public static final int REGION_LABEL = TEXT_11011;
    public static final int CITY_LABEL = TEXT_11013;
    public static final int DATE_VIEW_HEADER = TEXT_11014;
    public static final int INVALID_DATE = TEXT_11015;
    // 11501-12000: contact search
    public static final int SEARCH_HEADER = TEXT_11504;
    public static final int SEARCH_FIELD_LABEL = TEXT_11505;
    public static final int SEARCH_PROGRESS = TEXT_11507;
    public static final int NO_RESULTS = TEXT_11508;
    public static final int REQUEST_FAILED = TEXT_11509;
    public static final int EMPTY_SEARCH = TEXT_11510;
    public static final int RESULTS_PAGE_SHORT = TEXT_11511;
    public static final int RESULTS_PAGE_RANGE = TEXT_11512;
    // 14001-14500: call notifications
    public static final int pendingText = TEXT_14001;
    public static final int callbackText = TEXT_14002;
    public static final int acceptPrompt = TEXT_14003;
    public static final int chargesPrompt = TEXT_14004;
    public static final int requestPrompt = TEXT_14005;
    // 14501-15000: disconnection
    public static final int unavailableMessage = TEXT_14501;
    // 15001-15500: month names
    public static final int MONTH_JANUARY = TEXT_15001;
    public static final int MONTH_FEBRUARY = TEXT_15002;
    public static final int MONTH_MARCH = TEXT_15003;
    public static final int MONTH_APRIL = TEXT_15004;
    public static final int MONTH_MAY = TEXT_15005;
    public static final int MONTH_JUNE = TEXT_15006;
    public static final int MONTH_JULY = TEXT_15007;
    public static final int MONTH_AUGUST = TEXT_15008;
    public static final int MONTH_SEPTEMBER = TEXT_15009;
    public static final int MONTH_OCTOBER = TEXT_15010;
    public static final int MONTH_NOVEMBER = TEXT_15011;
    public static final int MONTH_DECEMBER = TEXT_15012;
    // 15501-16000: emoticon names
    public static final int SMILE = TEXT_15501;
    public static final int WINK = TEXT_15502;
    public static final int LAUGH = TEXT_15503;
    public static final int SAD = TEXT_15504;
    public static final int TONGUE = TEXT_15505;
    public static final int ANGRY = TEXT_15506;
    public static final int CONFUSED = TEXT_15507;
    public static final int CRYING = TEXT_15508;
    public static final int EVIL = TEXT_15509;
    public static final int SURPRISED = TEXT_15510;
    public static final int SPEECHLESS = TEXT_15511;
    
    /**
     * Loaded on demand by paintOverlay and kept between paints.
     */
    private static Image notificationMessage;
    /**
     * paintOverlay maps lastNotification 1 to 7 onto the message, buzz, call, auth, chat, file and
     * voicemail icons, in that order. The message icon's height also places every other icon.
     */
    private static Image notificationCall;
    private static Image notificationBuzz;
    private static Image notificationAuth;
    private static Image notificationChat;
    private static Image notificationFile;
    private static Image notificationVoicemail;

    /**
     * Captured when submenus 16 and 17 open, then used by the later actions and by confirmations
     * in leftKeyPressed.
     */
    private RosterItem selectedContact; 
    /**
     * The same Vector as app.getGroups after closeMenu; new groups are inserted into it directly.
     */
    private Vector contactList;  
    /**
     * Set by setPayload, which also forwards it to the info panel.
     */
    private Object payload;
    /**
     * Captured by case 17. It is read by cases 21, 22 and 23, by the rename branch of
     * onTextEntered and by the group-delete branch of leftKeyPressed. clearSelection sets it to
     * null.
     */
    private BuddyGroup selectedGroup;
    /**
     * Created in closeMenu. onTypedText, onEnter, onStart, onFinish, refreshList, refreshContact,
     * addContacts, refreshIfNeeded, getFocusedContacts and case 83 use it directly, so each of
     * them needs closeMenu to have run.
     */
    private ContactListModel listModel;
	
	/**
	 * Returns zero until closeMenu has created listModel; getContentHeight does the same.
	 */
	public int getScrollOffset()
	{
		int result = 0;
		if(listModel != null)
		{
			result = listModel.getScrollOffset();
		}
		return result;
	}

	public int getContentHeight()
	{
        int result = 0;
		if(listModel != null)
		{
		    result = listModel.getContentHeight();
		}
		return result;
	}

    /**
     * Moves the selection to the entry matching typedPrefix. The search starts in the group holding
     * the current selection and then runs through the following groups. Null or blank IDs are
     * ignored. listModel is read without a null check, so closeMenu must have run first.
     */
    public synchronized void onTypedText(String typedPrefix)
    { 
        // The trimmed text is used only for the blank test. The prefix as typed, spaces included,
        // is what findIndexInGroup matches.
        if (typedPrefix == null || typedPrefix.trim().equals(""))
        {
            return;
        }
        
        // Both values are read once and used by every branch below. The index is where each group
        // lookup starts.
        final Object selectedEntry = listModel.getSelectedItem();
        final int index = listModel.getSelectedIndex();
        // A BuddyGroup is handed to pendingLabel as a ContactListGroup in buildGroupMenu. The BuddyGroup
        // test must therefore stay ahead of the ContactListGroup test, or groups would take the ContactListGroup
        // branch. A null selection does nothing.
        if (selectedEntry != null && selectedEntry instanceof RosterItem)
        { 
            // scanRow starts at the contact's own row, which is not a BuddyGroup, so the first
            // pass only steps back one row and counts one step.
            int scanRow = index; 
            BuddyGroup ownerGroup = null;
            int start = -1;
            int offset = 0;
            
            // walk back to the group header that owns the selected contact
            while(scanRow >= 0)
            {
                // Only a BuddyGroup row ends the walk. Any other row, including a ContactListGroup
                // that is not a BuddyGroup, is stepped over like a contact.
                Object rowItem = listModel.getItem(scanRow);
                if (rowItem != null && rowItem instanceof BuddyGroup)
                { 
                    ownerGroup = (BuddyGroup)rowItem;
                    // offset counts the steps back, so start is the header's own index. Example: a
                    // contact at 7 with its header at 4 gives offset 3 and start 4. With no header
                    // above, ownerGroup stays null and selectInGroup does nothing.
                    start = index - offset;  
                    break;
                }
                else
                {
                    scanRow--;
                    offset++;
                }
            } 
            
            // startRow -1 means findIndexInGroup does not rotate. The search therefore covers the
            // owning group from its first visible contact, not from the row after the selection.
            this.selectInGroup(typedPrefix, -1, ownerGroup, start); 
            return;
        }
        else
            if (selectedEntry != null && selectedEntry instanceof BuddyGroup)
            { 
                BuddyGroup aGroup = (BuddyGroup) selectedEntry;
                // A collapsed group is replaced by whatever findGroup(index, false) returns. That
                // result may be null, and the null check below then skips the search.
                if(!aGroup.expanded)
                {
                    aGroup = this.listModel.findGroup(index, false);
                }
                else
                {
                    // headerRow is overwritten with the header's list index here. selectInGroup
                    // and findIndexInGroup treat it as the group's position, so it must hold that
                    // index before the search starts.
                    aGroup.headerRow = index;
                }
                if(aGroup != null)
                { 
                    this.selectInGroup(typedPrefix, -1, aGroup, aGroup.headerRow); 
                    return;
                }
            } 
        else if( selectedEntry != null && selectedEntry instanceof ContactListGroup)
        {
            ContactListGroup w = (ContactListGroup)selectedEntry;
            // w.expanded is passed as findGroup's second argument. With true, as selectInGroup
            // uses it, the group after index is taken.
            BuddyGroup aGroup = this.listModel.findGroup(index, w.expanded); 
            selectInGroup(typedPrefix, -1, aGroup, aGroup.headerRow);    
        }
        else
        {
            if (selectedEntry != null)
            { 
                // Any other non-null row, neither a contact nor a group, starts the search from
                // the group that findGroup(index, false) returns.
                BuddyGroup nearest = this.listModel.findGroup(index, false); 
                selectInGroup(typedPrefix, -1, nearest, nearest.headerRow);  
            } 
        }
    }
  
    /**
     * Handles the group name input. pendingPrompt 5 means renaming selectedGroup; any other value means
     * adding a group. A null or empty name changes nothing, but the input is still closed.
     */
    public void onTextEntered(String groupName)
    {
        if(super.pendingPrompt == 5)//renaming group
        {
            // An empty or null name is rejected before anything changes, so the group keeps its
            // old name and closeInput still runs at the end.
            if (groupName != null && groupName.length() > 0)
            {
                // The old name is kept so the matching tag can be found in each member's groups
                // after selectedGroup is renamed.
                String oldGroupName = selectedGroup.name;
               
                // Both name and title take the new text, so the header shows it on the refresh
                // that follows.
                selectedGroup.name = groupName;
                selectedGroup.title = groupName;
                // Both screens refresh before the members' tags are rewritten and before the
                // roster update is sent.
                app.getContactListScreen().refreshList();
                app.refreshMainScreen();
                
                Vector v = selectedGroup.getContacts();
                int size = v.size();
                // The three arrays are parallel: entry i of jids, names and tags describes member
                // i, and updateRosterItems receives them together.
                String [] jids = new String[size];
                String [] names = new String[size];
                String [][] tags = new String[size][];
                
                RosterItem c = null;
                for(int i = 0;i < size;++i)
                {
                    c = (RosterItem)v.elementAt(i);
                    jids[i] = c.jid;
                    names[i] = c.getDisplayName();
                    // Every member needs a non-null groups array here. A member whose array does
                    // not hold the old name is sent with its groups unchanged.
                    for(int j = 0;j < c.groups.length;++j)
                    {
                        // Only the first tag equal to the old name is renamed.
                        if(c.groups[j].equals(oldGroupName))
                        {
                            c.groups[j] = groupName;
                            break;
                        }
                    }
                    // tags[i] is the contact's own groups array, so the renamed entry above is
                    // also what the roster update sends.
                    tags[i] = c.groups;
                }
                
                // The names array sends each member's current display name along with its new
                // tags.
                app.getConnection().updateRosterItems(jids,names,tags);
            }
        }
        else//adding new group
        {
            if (groupName != null && groupName.length() > 0)
            {
                // The default group's name, compared as the current text for that id, is reserved.
                // An exact match is refused with its own alert.
                if (groupName.equals(ChatMessage.getText(TEXT_10004)))
                {
                    // pendingPrompt 1 makes leftKeyPressed reopen the group name input when this alert
                    // closes with result 3. The return skips closeInput, so that flow can
                    // continue.
                    super.pendingPrompt = 1;
                    app.showAlert(3, null, ChatMessage.getText(TEXT_10005), this);
                    return;
                }
                // A name that findGroup already knows gets the same re-prompt flow as the reserved
                // name, with a different message.
                if (app.findGroup(groupName) != null)
                {
                    super.pendingPrompt = 1;
                    app.showAlert(3, null, ChatMessage.getText(TEXT_10006), this);
                    return;
                }
                BuddyGroup newGroup = new BuddyGroup(groupName);
                newGroup.setName(groupName);
                // The filter takes the current hide-offline and sort-by-network settings, so the
                // new group starts with whatever those settings hold now.
                newGroup.applyFilter(app.getConfig().hideOfflineContacts,
                        app.getConfig().sortByNetwork);
                // The group is inserted before the last element, so that element stays at the end.
                // contactList must not be empty, since index -1 throws.
                contactList.insertElementAt(newGroup, contactList.size() - 1);
                // The model is refreshed after the insert so the new header appears; openGroup(1)
                // then opens the new group.
                listModel.refresh();
                app.openGroup(1, newGroup);
            }
        } 
        // Reached after a rename, after a successful add and after an empty name. Only the two
        // refusals above return before it.
        app.closeInput();
    }

    /**
     * Answers the alert or dialog set up earlier, with super.pendingPrompt saying which one. Result 3
     * takes the second half of the branches. pendingPrompt is always reset to -1 on the way out.
     */
    public void leftKeyPressed(int result) 
    {  
        if (result != 3)
        {
            // pendingPrompt 8 comes from popup 9 when no accounts exist, and only result 7 starts the
            // form.
            if (result == 7 && super.pendingPrompt == 8)
            {
                // Dialog 38 is shown before reading starts. The reader is given this screen, whose
                // onPackets stores the entries and calls goBack.
                app.showDialog(38, null, null, ChatMessage.getText(TEXT_6046), this, null);
                new PhoneBookReader(this).startReading();
            }
            else if (super.pendingPrompt == 2)
            {
                // delete the confirmed contact
                app.removeContact(selectedContact);
                // Any result other than 3 confirms the delete. The contact is removed locally
                // before the subscription request with type 4 is sent.
                app.getConnection().updateRosterItem(selectedContact.jid, null, 4, null);
                // Both screens refresh before goBack leaves the alert, so the contact is already
                // gone from the list shown next.
                refreshList();
                app.refreshMainScreen();
                app.goBack();
            }
            else if (super.pendingPrompt == 4)
            {
                // delete the confirmed group and drop it from its members' tags
                Vector v = selectedGroup.getContacts();
                int size = v.size();
                String[] jids = new String[size];
                String[] names = new String[size];
                String[][] tags = new String[size][];
                for (int i = 0; i < size; i++)
                {
                    RosterItem c = (RosterItem) v.elementAt(i);
                    jids[i] = c.jid;
                    names[i] = c.getDisplayName();
                    // Assumes each member lists the deleted group exactly once, because the copy
                    // has room for every other name and no more. Only the copy sent in the update
                    // drops the name; for members with two or more groups, c.groups still holds
                    // it.
                    if (c.groups.length >= 2)
                    {
                        tags[i] = new String[c.groups.length - 1];
                        int index = 0;
                        for (int j = 0; j < c.groups.length; j++)
                        {
                            // Exact, case-sensitive comparison with the name of the group being
                            // deleted.
                            if (!c.groups[j].equals(selectedGroup.name))
                            {
                                tags[i][index] = c.groups[j];
                                index++;
                            }
                        }
                    }
                    else
                    {
                        // A member whose only group is deleted gets null groups, and its tags
                        // entry stays null in the update.
                        c.groups = null;
                        // It moves to the default group now, keeping its presence.
                        app.insertContact(c);
                    }
                }
                // The roster update goes out before the group leaves app.getGroups and before the
                // screens refresh.
                app.getConnection().updateRosterItems(jids, names, tags);
                // removeElement removes this group object. After closeMenu, contactList is the
                // same Vector, so the refresh below drops the header too.
                app.getGroups().removeElement(selectedGroup);
                refreshList();
                app.refreshMainScreen();
                app.goBack();
            }
            else
            {
                // Any other prompt with a result other than 3 only goes back. Examples are 8 with
                // a result other than 7, or 1, 3, 5 and -1.
                app.goBack();
            }
        }
        else if (super.pendingPrompt == 1)
        {
            // pendingPrompt 1 follows a rejected group name, so the name input is shown again.
            app.showTextInput(null, this, ChatMessage.getText(TEXT_551), null, 25, 0, false, null, null, false);
            app.goBack();
        }
        else if (super.pendingPrompt == 3)
        {
            // pendingPrompt 3 comes from popups 91, 94 and 106. Here the main screen is refreshed and
            // no goBack happens.
            app.refreshMainScreen();
        }
        else
        {
            app.goBack();
        }
        // Reset on every path, including the re-prompt for pendingPrompt 1. When that input
        // returns, onTextEntered sees -1, which is not 5, and treats the text as a new group name.
        super.pendingPrompt = -1;
    } 
    
    /**
     * Dispatches on the id of the popup or menu item. Ids that open submenus set fields or
     * super.pendingPrompt, which later ids and leftKeyPressed read. An id's menu entry and its handler
     * must therefore change together.
     */
    public void onOptionChosen(MenuItem d)
    {
        switch(d.id)
        { 
        // Entries 53, 52, 54 and 9 each have a case below. Entry 9 leads to the phone book, to
        // contact screen 12, or to the alert that sets pendingPrompt 8.
        case 1:
            openSubmenu(new MenuItem[]{
                    new MenuItem(53, ChatMessage.getText(TEXT_4002), null, true, false),
                    new MenuItem(52, ChatMessage.getText(TEXT_4001), null, true, false),
                    new MenuItem(54, ChatMessage.getText(TEXT_4003), null, true, false),
                    new MenuItem(9, ChatMessage.getText(TEXT_1082), null, true, false)},
                    d, ChatMessage.getText(TEXT_508));
            break;
        // Entries 33 and 35 pass true as their last argument and open further submenus in their
        // own cases. Entry 34 opens form 19 directly.
        case 3:
            openSubmenu(new MenuItem[]{
                    new MenuItem(33, ChatMessage.getText(TEXT_4062), null, true, true),
                    new MenuItem(34, ChatMessage.getText(TEXT_4025), null, true, false),
                    new MenuItem(35, ChatMessage.getText(TEXT_4061), null, true, true)},
                    d, ChatMessage.getText(TEXT_504));
            break;
        case 4:
            // The dialog is shown before the exit starts.
            app.showDialog(16, null, null, ChatMessage.getText(TEXT_6006), this, null);
            Nimbuzz.startExit();
            break;
        case 5:
            app.showChatrooms();
            break;
        case 6:
        {
            // The group is looked up by the TEXT_10004 text, the value DEFAULT_GROUP holds. When
            // no group has that name, no menu opens and payload stays as it was.
            BuddyGroup group = app.findGroup(ChatMessage.getText(TEXT_10004));
            if (group != null)
            {
                // clearSelection only drops selectedGroup and selectedContact, so the payload set
                // just before it stays for the submenu items.
                setPayload(group);
                clearSelection();
                // Each flag enables one entry below: canSendFile for 11, canInvite for 12 and
                // canFreeCall for 94. Entry 14 is always disabled.
                boolean canSendFile = group.hasVoiceContacts();
                ChatsScreen chatsScreen = app.getChatsScreen();
                String groupChatLabel = ChatMessage.getText(TEXT_4016);
                if (chatsScreen != null)
                {
                    // The invite label changes when the contact menu already has an entry under
                    // this group's name.
                    if (chatsScreen.findItemByName(group.name) != null)
                    {
                        groupChatLabel = ChatMessage.getText(TEXT_4017);
                    }
                }
                boolean canInvite = group.hasAvailableContacts();
                boolean canFreeCall = group.hasGroupChatContacts();
                // These four entries match the first three and the id 14 entry of buildGroupMenu.
                // The fold, messaging, separator and group-actions entries are left out.
                MenuItem[] items = new MenuItem[4];
                items[0] = new MenuItem(12, groupChatLabel, null, canInvite, false);
                items[1] = new MenuItem(11, ChatMessage.getText(TEXT_4010), null, canSendFile, false);
                items[2] = new MenuItem(94, ChatMessage.getText(TEXT_4012), null, canFreeCall, false);
                items[3] = new MenuItem(14, ChatMessage.getText(TEXT_4005), null, false, false);
                openMenu(items, d);
            }
            break;
        }
        case 8:
        {
            Image online = app.getResources().loadIcon("nimbuzzonline");
            Image away = app.getResources().loadIcon("away");
            Image dnd = app.getResources().loadIcon("dnd");
            // dx and dy are the size difference between the online and away icons, and they are
            // passed with both images. Example: online at 16 by 16 and away at 10 by 10 give 6 and
            // 6. dnd gets the same offsets, so it is taken to match away in size.
            int dx = online.getWidth() - away.getWidth();
            int dy = online.getHeight() - away.getHeight();
            // status holds 0, 2 or 4 when case 84 has written it. Any other value leaves all three
            // items enabled.
            int status = app.getPresence().status;
            MenuItem[] items = new MenuItem[3];
            // All three items share id 84. Case 84 maps selectedIndex 0, 1 and 2 to status 0, 2
            // and 4, so this order must match it. The item for the current status is disabled.
            items[0] = new MenuItem(84, ChatMessage.getText(TEXT_4080), online, status != 0, false);
            items[1] = new MenuItem(84, ChatMessage.getText(TEXT_4081), online, away, dx, dy, status != 2, false);
            items[2] = new MenuItem(84, ChatMessage.getText(TEXT_4082), online, dnd, dx, dy, status != 4, false);
            openSubmenu(items, d, null);
            break;
        }
        case 9:
        {
            // directCall skips account selection entirely.
            if (app.getConfig().directCall)
            {
                app.openContact(12, null);
                break;
            }
            // An empty array is treated like null and leads to the alert below.
            Contact[] phoneEntries = app.loadPhoneBook();
            if (phoneEntries != null && phoneEntries.length != 0)
            {
                app.showPhoneBook(8, phoneEntries);
            }
            else
            {
                // With pendingPrompt 8, a result of 7 starts the form in leftKeyPressed.
                super.pendingPrompt = 8;
                app.showAlert(7, null, ChatMessage.getText(TEXT_6065), this);
            }
            break;
        }
        case 11:
            // The mode is a static setting read when perform runs, so it is set just before the
            // call. The runner acts on the item that setPayload handed it. Mode 3 serves entry 11.
            ContactActionRunner.setMode(3);
            app.getContactActionRunner().perform();
            break;
        case 12:
            // Mode 1 serves entry 12, whose label is the chat or group chat text.
            ContactActionRunner.setMode(1);
            app.getContactActionRunner().perform();
            break;
        case 14:
            // Mode 4 serves entry 14. Mode 2 serves entries 91, 94 and 106.
            ContactActionRunner.setMode(4);
            app.getContactActionRunner().perform();
            break;
        case 15:
            // payload must be a RosterItem here.
            app.openByJid(((RosterItem) payload).jid, 1);
            break;
        case 16:
        {
            // Ids 18, 19 and 20 act on selectedContact, so it is captured from payload when this
            // submenu opens. payload must be a RosterItem.
            selectedContact = (RosterItem) payload;
            MenuItem[] items = new MenuItem[3];
            items[0] = new MenuItem(18, ChatMessage.getText(TEXT_4019), null, true, false);
            // Entry 19 is disabled for protected contacts, whose protocol is buzzaa or buzznim.
            // Entry 20 needs subscription 2 or 3, the values isBlocked treats as not blocked.
            items[1] = new MenuItem(19, ChatMessage.getText(TEXT_4020), null, !selectedContact.isProtected(), false);
            items[2] = new MenuItem(20, ChatMessage.getText(TEXT_4021), null, !selectedContact.isBlocked(), false);
            openMenuWithTitle(items, d, null);
            break;
        }
        case 17:
            // Ids 21, 22 and 23 act on selectedGroup, so payload must be a BuddyGroup.
            selectedGroup = (BuddyGroup) payload;
            // Entry 24 is built disabled. Entries 21, 22 and 23 all read the group captured just
            // above.
            openMenuWithTitle(new MenuItem[]{
                    new MenuItem(21, ChatMessage.getText(TEXT_4037), null, true, false),
                    new MenuItem(22, ChatMessage.getText(TEXT_4039), null, true, false),
                    new MenuItem(23, ChatMessage.getText(TEXT_4038), null, true, false),
                    new MenuItem(24, ChatMessage.getText(TEXT_4040), null, false, false)},
                    d, null);
            break;
        case 18:
            // Mode 4 of openContact with the captured contact. Case 20 uses mode 5 with the same
            // contact.
            app.openContact(4, selectedContact);
            break;
        case 19:
            // pendingPrompt 2 sends the confirmation to the contact delete branch of leftKeyPressed.
            super.pendingPrompt = 2;
            // The prompt is formatted with the label field as stored, not with getLabel, so none
            // of getLabel's fallbacks apply.
            app.showAlert(7, null, ChatMessage.formatMessage(TEXT_4032, selectedContact.label), this);
            break;
        case 20:
            app.openContact(5, selectedContact);
            break;
        case 21:
            app.openGroup(1, selectedGroup);
            break;
        case 22:
            // pendingPrompt 5 makes onTextEntered rename selectedGroup. The input starts with the
            // current name.
            super.pendingPrompt = 5;
            // The input is prefilled with the current name. This screen receives the result in
            // onTextEntered, where pendingPrompt 5 selects the rename branch.
            app.showTextInput(null, this, ChatMessage.getText(TEXT_549), selectedGroup.name, 25, 0, false, null, null, false);
            break;
        case 23:
            // pendingPrompt 4 sends the confirmation to the group delete branch of leftKeyPressed.
            super.pendingPrompt = 4;
            app.showAlert(7, null, ChatMessage.formatMessage(TEXT_10003, selectedGroup.name), this);
            break;
        case 28:
            app.openRoomScreen(1);
            break;
        case 29:
            app.openRoomScreen(5);
            break;
        case 30:
            app.openRoomScreen(2);
            break;
        case 31:
            app.openRoomScreen(3);
            break;
        case 32:
            // Clears the history and the unread count, then hides the chatroom entry before the
            // main screen refreshes.
            ChatMessage.saveVisitedRooms(null);
            app.getChatroomEntry().clear();
            app.getChatroomEntry().clearUnread();
            app.getChatroomEntry().expanded = false;
            app.refreshMainScreen();
            break;
        case 33:
        {
            // There are seven items, plus id 95 when messaging is on. The fill below must write
            // exactly count entries, and the last one is written without advancing index.
            int count = 7;
            // voiceCaptureSupported alone decides the eighth slot, and the same flag decides
            // whether id 95 is written, so the number of writes always equals count.
            if (app.voiceCaptureSupported)
            {
                count = 7 + 1;
            }
            MenuItem[] items = new MenuItem[count];
            int index = 0;
            // With voice capture the writes land on slots 0 to 7. Without it, 95 is skipped and
            // they land on slots 0 to 6.
            items[index++] = new MenuItem(36, ChatMessage.getText(TEXT_4022), null, true, false);
            items[index++] = new MenuItem(37, ChatMessage.getText(TEXT_4047), null, true, false);
            if (app.voiceCaptureSupported)
            {
                items[index++] = new MenuItem(95, ChatMessage.getText(TEXT_4097), null, true, false);
            }
            items[index++] = new MenuItem(38, ChatMessage.getText(TEXT_4041), null, true, true);
            items[index++] = new MenuItem(39, ChatMessage.getText(TEXT_4030), null, true, false);
            items[index++] = new MenuItem(40, ChatMessage.getText(TEXT_4024), null, true, true);
            items[index++] = new MenuItem(41, ChatMessage.getText(TEXT_5079), null, true, false);
            // The label joins the TEXT_4026 text and APP_NAME's text (TEXT_1) with a space.
            items[index] = new MenuItem(42,
                    ChatMessage.getText(TEXT_4026) + " " + ChatMessage.getText(TEXT_1), null, true, false);
            openSubmenu(items, d, ChatMessage.getText(TEXT_580));
            break;
        }
        case 34:
            app.openForm(19);
            break;
        case 35:
        {
            // Entries 45, 46, 96, 47 and 48 each have a case below. Cases 46 and 47 make this
            // screen the connection's listener before sending their request.
            MenuItem[] items = new MenuItem[5];
            items[0] = new MenuItem(45, ChatMessage.getText(TEXT_4023), null, true, false);
            items[1] = new MenuItem(46, ChatMessage.getText(TEXT_4031), null, true, false);
            items[2] = new MenuItem(96, ChatMessage.getText(TEXT_4099), null, true, false);
            items[3] = new MenuItem(47, ChatMessage.getText(TEXT_4006), null, true, false);
            items[4] = new MenuItem(48, ChatMessage.getText(TEXT_4058), null, true, false);
            if (true)
            {
                openMenu(items, d);
            }
            else
            {
                pushPopup(MenuItem.create(items, this, this, ChatMessage.getText(TEXT_506)));
            }
            break;
        }
        case 36:
            app.openSettings(1);
            break;
        case 37:
            app.openSettings(8);
            break;
        case 38:
            // Entries 43 and 44 open settings 7 and 5.
            openSubmenu(new MenuItem[]{
                    new MenuItem(43, ChatMessage.getText(TEXT_4042), null, true, false),
                    new MenuItem(44, ChatMessage.getText(TEXT_529), null, true, false)},
                    d, ChatMessage.getText(TEXT_530));
            break;
        case 39:
            app.openSearch(1, null);
            break;
        case 40:
        {
            // Entries 49, 50 and 51 open settings 2, 3 and 4.
            MenuItem[] items = new MenuItem[3];
            items[0] = new MenuItem(49, ChatMessage.getText(TEXT_5008), null, true, false);
            items[1] = new MenuItem(50, ChatMessage.getText(TEXT_5009), null, true, false);
            items[2] = new MenuItem(51, ChatMessage.getText(TEXT_5010), null, true, false);
            openSubmenu(items, d, ChatMessage.getText(TEXT_524));
            break;
        }
        case 41:
            // This screen is made the presence listener before the request is sent, as in cases
            // 46, 47 and 96, so the reply comes back here.
            app.getConnection().setListener(this);
            // The alert is up before the request goes out. The onStanzaReceived branches that open
            // a form call goBack, which leaves such a progress screen first.
            app.showAlert(1, null, ChatMessage.getText(TEXT_6044), this);
            app.getConnection().requestAccountSettings();
            break;
        case 42:
            app.openSettings(6);
            break;
        case 43:
            app.openSettings(7);
            break;
        case 44:
            app.openSettings(5);
            break;
        case 45:
            app.openHelp(8);
            break;
        case 46:
            // As in cases 41 and 47, the progress dialog is shown before the listener is set and
            // the request is sent.
            app.showDialog(1, null, null, ChatMessage.getText(TEXT_6014), this, null);
            app.getConnection().setListener(this);
            app.getConnection().validatePhoneNumber("get", null, null, null);
            break;
        case 47:
            app.showDialog(1, null, null, ChatMessage.getText(TEXT_6015), this, null);
            app.getConnection().setListener(this);
            app.getConnection().requestRegistration();
            break;
        case 48:
            app.openByJid(null, 6);
            break;
        case 49:
            app.openSettings(2);
            break;
        case 50:
            app.openSettings(3);
            break;
        case 51:
            app.openSettings(4);
            break;
        case 52:
            app.openContact(2, null);
            break;
        case 53:
            app.openAddContact(3, null, false, false);
            break;
        case 54:
            // pendingPrompt becomes 1 even when there are no group names and no input opens.
            super.pendingPrompt = 1;
            if (app.getGroupNames().length > 0)
            {
                // The listener for this input is the contact list screen, not this screen.
                app.showTextInput(null, app.getContactListScreen(), ChatMessage.getText(TEXT_551), null, 25, 0, false, null, null, false);
            }
            break;
        case 58:
            app.openInbox(8);
            break;
        case 59:
            app.openInbox(2);
            break;
        case 60:
            app.showChatrooms();
            break;
        case 61:
        {
            // The count is appended only when positive. Example: 3 gives the label followed by "
            // (3)".
            int count = ChatMessage.getCount(1);
            String label = ChatMessage.getText(TEXT_4027);
            if (count > 0)
            {
                label += " (" + count + ")";
            }
            openSubmenu(new MenuItem[]{
                    new MenuItem(58, label, null, true, false),
                    new MenuItem(59, ChatMessage.getText(TEXT_4028), null, true, false)},
                    d, null);
            break;
        }
        case 62:
            app.openInbox(4);
            break;
        case 63:
            app.openInbox(3);
            break;
        case 64:
            app.openInbox(5);
            break;
        case 65:
            app.openInbox(1);
            break;
        case 76:
            // A multi-select group opens contact screen 17. Any other payload goes straight to
            // sendGroupMessage.
            if (isGroupPayload())
            {
                // Both paths clear app's selected contacts first.
                app.setSelectedContacts(null);
                app.openContact(17, null);
            }
            else
            {
                app.setSelectedContacts(null);
                app.sendGroupMessage();
            }
            break;
        case 78:
            // With one or no outgoing records the record is resent directly; with more, the list
            // opens.
            if (ChatMessage.getCount(6) <= 1)
            {
                resendRecord();
            }
            else
            {
                app.openRecordList(6, true);
            }
            break;
        case 82:
            app.openRecordList(6, true);
            break;
        case 83:
        {
            // A BuddyGroup also passes this test, since it is handed to pendingLabel as a
            // ContactListGroup. Entry 83 from the status menu or a group menu therefore lands here
            // and toggles the focused row, not a stored target.
            Object item = listModel.getSelectedItem();
            if (item instanceof ContactListGroup)
            {
                // visible false is treated as collapsed, so the widget expands; otherwise it
                // collapses.
                if (!((ContactListGroup) item).expanded)
                {
                    listModel.expand();
                }
                else
                {
                    listModel.collapse();
                }
            }
            break;
        }
        case 84:
            // index follows the item order built in case 8.
            switch (d.index)
            {
            // Each choice sends an available presence, then stores the status. The fourth argument
            // always equals the status stored: 0, 2 or 4.
            case 0:
                app.getConnection().sendPresence(Presence.TYPE_AVAILABLE, null, "10", 0);
                app.getPresence().status = 0;
                break;
            case 1:
                app.getConnection().sendPresence(Presence.TYPE_AVAILABLE, null, "7", 2);
                app.getPresence().status = 2;
                break;
            case 2:
                app.getConnection().sendPresence(Presence.TYPE_AVAILABLE, null, "1", 4);
                app.getPresence().status = 4;
                break;
            default:
                break;
            }
            // Runs even when selectedIndex matched no case, so the icon is refreshed from the
            // unchanged status.
            updateStatusIcon();
            break;
        case 87:
            if (!isGroupPayload())
            {
                // For a single-contact payload this is a one-element array. For a group that is
                // not multi-select, it is that group's available contacts.
                RosterItem[] contacts = getSelectedContacts();
                app.openComposer(30, null, false, contacts, null, 0L);
            }
            else
            {
                // Contact screen 18 handles the multi-select group.
                app.openContact(18, null);
            }
            break;
        case 89:
            app.openInbox(7);
            break;
        case 91:
            // pendingPrompt 3 makes a later result 3 in leftKeyPressed refresh the main screen.
            super.pendingPrompt = 3;
            ContactActionRunner.setMode(2);
            app.getContactActionRunner().perform();
            break;
        case 92:
            if (!isGroupPayload())
            {
                RosterItem[] contacts = getSelectedContacts();
                // The targets are stored even when the call then turns out not to be possible.
                app.setCallTargets(contacts);
                // The single-target path tests isCallPossible(false). The multi-select path below
                // tests isCallPossible(true) and then opens contact screen 19.
                if (app.isCallPossible(false))
                {
                    app.startCall(contacts);
                }
            }
            else if (app.isCallPossible(true))
            {
                app.openContact(19, null);
            }
            break;
        case 93:
            // true selects the popup form, which uses ids 61 and 82 where the in-screen form uses
            // 65 and 78.
            openSubmenu(buildNotificationMenu(true), d, null);
            break;
        case 94:
            super.pendingPrompt = 3;
            ContactActionRunner.setMode(2);
            app.getContactActionRunner().perform();
            break;
        case 95:
            app.openSettings(10);
            break;
        case 96:
            app.invite(12, null);
            break;
        case 100:
            openSubmenu(buildMoreMenu(), d, ChatMessage.getText(TEXT_505));
            break;
        case 101:
            app.openInbox(8);
            break;
        case 102:
            app.openRecordList(2, true);
            break;
        case 104:
            app.setSelectedContacts(null);
            app.openContact(17, null);
            break;
        case 105:
        {
            // Unlike case 87, the targets come from the focused row, not from payload. An empty
            // result shows the NOTHING_SELECTED text instead of opening the composer.
            RosterItem[] contacts = getFocusedContacts();
            if (contacts.length == 0)
            {
                app.showMessage(ChatMessage.getText(NOTHING_SELECTED), false, false);
            }
            else
            {
                app.openComposer(30, null, false, contacts, null, 0L);
            }
            break;
        }
        case 106:
        {
            BuddyGroup group = app.findGroup(ChatMessage.getText(TEXT_10004));
            if (group != null)
            {
                // Same flow as 91 and 94, except that payload is first set to the TEXT_10004 group
                // and the old selection is cleared. With no such group, nothing happens.
                setPayload(group);
                clearSelection();
                super.pendingPrompt = 3;
                ContactActionRunner.setMode(2);
                app.getContactActionRunner().perform();
            }
            break;
        }
        case 107:
            // As Free call (106): the Friends group, which enables the entry.
            setPayload(app.findGroup(ChatMessage.getText(TEXT_10004)));
            // payload becomes null here when no TEXT_10004 group exists, and isCallPossible(true)
            // still runs.
            if (app.isCallPossible(true))
            {
                app.openContact(19, null);
            }
            break;
        // Any id without a case, including 24, does nothing.
        default:
            break;
        }
    }
    
    /**
     * Builds the entries for the "more" popup. The size is 5 entries, plus 1 with messaging, plus
     * 1 for the id 104 item, plus 1 with calling. Example: with messaging and calling on there are
     * 8 entries: 101, separator, 102, separator, 106, 107, 104, 105. With both off there are 6.
     */
    private MenuItem[] buildMoreMenu()
    {
        int totalItems = 5;  
        boolean showGroupMessaging = false;
        if (app.voiceCaptureSupported)
        {
            showGroupMessaging = true;
            totalItems = 5 + 1;
        }
        // size adds the slot for the unconditional 104 entry to totalItems.
        int size = totalItems + 1;
        
        boolean showCall = false;
        if(app.isCallingEnabled())
        {
            ++size;
            showCall = true;
        }
      
        boolean canFreeCall = false;
        // canFreeCall and canCall stay false when no group carries the TEXT_10004 name.
        BuddyGroup friendsGroup = app.findGroup(ChatMessage.getText(TEXT_10004));  
        if (friendsGroup != null)
        {
            canFreeCall = friendsGroup.hasGroupChatContacts();
        }
        
        boolean canCall = false;
        if(friendsGroup != null)
        {
            canCall = friendsGroup.hasOwnNetworkContacts();   
        }
        
        // The unread total only decorates the label of 101. It never enables or disables an entry.
        int unreadCount = MainController.getUnreadTotal();
        String counterModifier = "";
        if (unreadCount > 0)
        { 
            counterModifier = " (" + unreadCount + ")";
        }
         
        MenuItem[] popupOptions = new MenuItem[size];
        int index = 0;
        popupOptions[index++] = new MenuItem(101, ChatMessage.getText(TEXT_4027) + counterModifier,
                null, true, false);
        // new MenuItem(false) fills a slot with a separator, which is counted in size like any
        // other entry.
        popupOptions[index++] = new MenuItem(false);
        popupOptions[index++] = new MenuItem(102, ChatMessage.getText(TEXT_4028), null, true, false);
        popupOptions[index++] = new MenuItem(false);
        // Entry 106 is enabled by the default group's hasGroupChatContacts; 107, 104 and 105 are
        // enabled by its hasOwnNetworkContacts.
        popupOptions[index++] = new MenuItem(106, ChatMessage.getText(TEXT_4094), null, canFreeCall, false);
        if (showCall)
        {
            popupOptions[index++] = new MenuItem(107, ChatMessage.getText(TEXT_4095), null,
                    canCall, false);
        }
        if (true)
        {
            // Ids 104 and 105 are enabled by canCall, as is 107.
            popupOptions[index++] = new MenuItem(104, ChatMessage.getText(TEXT_4008), null, canCall, false);
        }
        if (showGroupMessaging)
        {
            // This is the last slot, written without advancing index.
            popupOptions[index] = new MenuItem(105, ChatMessage.getText(TEXT_4090), null, canCall, false);
        }
        
        return popupOptions;
    }

    /**
     * Rebuilds the options menu unless a popup is open, in which case needsRefresh is set
     * instead. The menu has 8 entries, or 10 when the contact menu has entries; those two add id 5
     * and a separator at the top.
     */
    public void onRefresh()
    {
        if(!menuOpen)
        {
            MenuItem[] popupOptions = null;
            int index = 0;    
            
            ChatsScreen chatsScreen = app.getChatsScreen();
            // The top two slots, entry 5 and a separator, exist only while the chats screen holds
            // items. Entry 5 opens the chatrooms through case 5.
            if(chatsScreen != null && chatsScreen.getItems() != null && chatsScreen.getItems().size() > 0)
            {
                popupOptions = new MenuItem[10];
                popupOptions[index++] = new MenuItem(5, ChatMessage.getText(TEXT_1038));
                popupOptions[index++] = new MenuItem(false); 
            }
            else
            {
                popupOptions = new MenuItem[8];
            }
            
            String counterModifier = "";  
            if(MainController.getUnreadTotal() > 0)
            {
                // A positive unread total is shown as a suffix. Example: 4 gives " (4)".
                counterModifier = " (" + MainController.getUnreadTotal() + ")";
            }
            // Entry 100 passes true as its last argument and opens the submenu that case 100
            // builds with buildMoreMenu.
            popupOptions[index++] = new MenuItem(100,
                       ChatMessage.getText(TEXT_4048) + counterModifier, null, true,
                        true);
            // These entries use the four-argument constructor, with no icon. Entries 6, 8, 1 and 3
            // open menus in their cases, and 4 starts the exit.
            popupOptions[index++] = new MenuItem(6, ChatMessage.getText(TEXT_1005), false, true);
            popupOptions[index++] = new MenuItem(8, ChatMessage.getText(TEXT_4079), false, true); 
            popupOptions[index++] = new MenuItem(false);
            popupOptions[index++] = new MenuItem(1, ChatMessage.getText(TEXT_1062), false, true);
            popupOptions[index++] = new MenuItem(3, ChatMessage.getText(TEXT_1023), false, true);
            popupOptions[index++] = new MenuItem(false);  
            // Exit entry 4 is written last without advancing index. With 10 slots it lands on
            // index 9, with 8 slots on index 7.
            popupOptions[index] = new MenuItem(4, ChatMessage.getText(TEXT_1020), false, false);
            // setMenuOptions receives the finished array. needsRefresh is not touched on this
            // path.
            setMenuOptions(popupOptions);
        }
        else
        {    
            // isStale reports this flag, and refreshIfNeeded then runs resetState before it
            // rebuilds.
            needsRefresh = true;
        }
    }
    
    /**
     * The menu has 7 entries, or 9 when pendingLabel returns text for the chatroom entry; those
     * two add id 83 and a separator at the top.
     */
    public void buildStatusMenu()
    {
        MenuItem[] options = null;
        
        int index = 0;
        String foldLabel = this.pendingLabel(app.getChatroomEntry());
        // The chatroom entry's label decides whether fold entry 83 and its separator take the
        // first two slots.
        if (foldLabel != null)
        { 
            options = new MenuItem[9];
            options[index++] = new MenuItem(83, foldLabel, null, true, false);
            options[index++] = new MenuItem(false);   
        }
        else
        {
            options = new MenuItem[7];
        }
        
        // Entries 28 to 31 open room screens 1, 5, 2 and 3 through their cases.
        options[index++] = new MenuItem(28, ChatMessage.getText(TEXT_4056), null, true, false);
        options[index++] = new MenuItem(29, ChatMessage.getText(TEXT_4052), null, true, false);  
        options[index++] = new MenuItem(false);
        options[index++] = new MenuItem(30, ChatMessage.getText(TEXT_4053), null, true, false);
        options[index++] = new MenuItem(31, ChatMessage.getText(TEXT_4054), null, true, false);
        options[index++] = new MenuItem(false);
        
        // Id 32 is enabled only when the chatroom entry has unread items.
        boolean canClearHistory = app.getChatroomEntry().getUnreadCount() != 0;
        options[index] = new MenuItem(32, ChatMessage.getText(TEXT_4055), null,
                canClearHistory, false);
     
        pushPopup(MenuItem.create(options, this, this, ChatMessage.getText(TEXT_509)));
    }
    
    /**
     * The array holds 6 fixed entries plus extra for the three call and message items, plus 2 when
     * pendingLabel returns text: 9 or 11 in all. extra must match the number of if blocks below.
     */
    public void buildGroupMenu(BuddyGroup contactGroup, boolean isDefaultGroup)
    {
        // hasVoiceContacts enables entry 11 here, as it does in case 6.
        boolean canSendFile = contactGroup.hasVoiceContacts();
        ChatsScreen chatsScreen = app.getChatsScreen();
        String groupChatLabel = ChatMessage.getText(TEXT_4016);
        int extra = 3;
        
        if(chatsScreen != null)
        {
            if (chatsScreen.findItemByName(contactGroup.name) != null)
            {
                groupChatLabel = ChatMessage.getText(TEXT_4017);
            }
        }

        int anIndex = 0;
        boolean canInvite = contactGroup.hasAvailableContacts();
        boolean canFreeCall = contactGroup.hasGroupChatContacts();
        // canCall alone enables entries 76, 87 and 92.
        boolean canCall = contactGroup.hasOwnNetworkContacts();
        MenuItem[] items;
        String foldLabel = this.pendingLabel(contactGroup);
        if (foldLabel != null)
        {
            // 8 + extra adds the fold entry and its separator to the six fixed slots: 11 entries
            // with a fold label, 9 without. The 9 are 12, 11, 94, 76, 87, 92, 14, a separator and
            // 17.
            items = new MenuItem[8 + extra];
            items[anIndex++] = new MenuItem(83, foldLabel, null, true, false);
            items[anIndex++] = new MenuItem(false);
        }
        else
        {
            items = new MenuItem[6 + extra];
        }

        items[anIndex++] = new MenuItem(12, groupChatLabel, null, canInvite, false);
        items[anIndex++] = new MenuItem(11, ChatMessage.getText(TEXT_4010), null, canSendFile, false);
        items[anIndex++] = new MenuItem(94, ChatMessage.getText(TEXT_4012), null, canFreeCall, false);
        if (true)
        {
            items[anIndex++] = new MenuItem(76, ChatMessage.getText(TEXT_4008), null, canCall, false);
        }
        if (true)
        {
            items[anIndex++] = new MenuItem(87, ChatMessage.getText(TEXT_4090), null, canCall, false);
        }
        if (true)
        {
            items[anIndex++] = new MenuItem(92, ChatMessage.getText(TEXT_4095), null, canCall, false);
        }
        // Id 14 is always disabled here.
        items[anIndex++] = new MenuItem(14, ChatMessage.getText(TEXT_4005), null, false, false);
        items[anIndex++] = new MenuItem(false);
        // The group actions submenu is disabled for the default group.
        items[anIndex] = new MenuItem(17, ChatMessage.getText(TEXT_4036), null, !isDefaultGroup,
                !isDefaultGroup);

        // The popup is titled with the group's name.
        pushPopup(MenuItem.create(items, this, this, contactGroup.name));
    }
 
    /**
     * The size is 6 base entries, plus 1 when online, plus 1 with calling, plus 1 with messaging,
     * plus 1 more for the id 76 item. Example: an online contact with calling and messaging gives
     * 10 entries: 12, 11, 91, 92, 76, 87, 14, 15, separator, 16.
     */
    public void buildContactItemMenu(RosterItem contact)
    {
        boolean isInvited = false; 
        // Entry 11 needs the available type and one of the two voice features in the contact's
        // resources, or in its status when it has no resources, as hasVoiceFeature checks.
        boolean canSendFile = contact.hasVoiceFeature();
        String chatLabel = ChatMessage.getText(TEXT_4014);
        ChatsScreen chatsScreen = app.getChatsScreen();
        
        if(chatsScreen != null)
        {
            // An existing invitation changes both the label and canInvite.
            isInvited = chatsScreen.containsItem(contact); 
            if(isInvited)
            {
                chatLabel = ChatMessage.getText(TEXT_4015);
            }
        }

        // isReachable(true) is always true, so once the contact has an item in the chats screen,
        // entry 12 is always enabled.
        boolean canInvite = contact.isReachable(isInvited);
        // canCall and canMessage come from two RosterItem methods with the same test: protocol
        // nimbuzz and a non-zero category. canBuzz also needs subscription 1 or 3 and category 2
        // or 5.
        boolean canCall = contact.isNimbuzzConnected();
        boolean canBuzz = contact.isNimbuzzAccepted();  
        boolean contactOnline = contact.isOnline();
        boolean canMessage = contact.isNimbuzzActive();
       
        int totalItems = 6;
        if (contactOnline)
        {
            totalItems = 6 + 1;
        }
        
        boolean showCall = false;
        if (app.isCallingEnabled())
        {
            showCall = true;
            ++totalItems;
        }
        
        boolean voiceCapture = app.voiceCaptureSupported;
        if (voiceCapture)
        {
            ++totalItems;
        }
        
        // Example with no optional entries: 6 + 1 gives 7 slots, holding 12, 11, 91, 76, 14, a
        // separator and 16.
        MenuItem[] items = new MenuItem[totalItems + 1];
        int index = 0;
        items[index++] = new MenuItem(12, chatLabel, null, canInvite, false);
        items[index++] = new MenuItem(11, ChatMessage.getText(TEXT_4007), null, canSendFile, false);
        items[index++] = new MenuItem(91, ChatMessage.getText(TEXT_4094), null, canCall, false);
        if (showCall)
        {
            items[index++] = new MenuItem(92, ChatMessage.getText(TEXT_4095), null, canCall, false);
        }
        if (true)
        {
            items[index++] = new MenuItem(76, ChatMessage.getText(TEXT_4008), null, canMessage, false);
        }
        if (voiceCapture)
        {
            items[index++] = new MenuItem(87, ChatMessage.getText(TEXT_4090), null, canMessage, false);
        }
        items[index++] = new MenuItem(14, ChatMessage.getText(TEXT_4004), null, canBuzz, false);
        if (contactOnline)
        {
            items[index++] = new MenuItem(15, ChatMessage.getText(TEXT_4063), null, true, false);
        }
        items[index++] = new MenuItem(false);
        // Entry 16 opens the contact actions. Case 16 takes the contact from payload, so payload
        // must hold this contact when that entry is chosen.
        items[index] = new MenuItem(16, ChatMessage.getText(TEXT_4036), null, true, true);
        // The popup is titled with the contact's label field.
        pushPopup(MenuItem.create(items, this, this, contact.label)); 
    }
     
    /**
     * forPopup true builds the popup for id 93; false builds the in-screen menu for
     * openNotification. In true mode incoming messages are never counted, so their item never
     * appears. Outgoing calls, voicemail, outgoing messages and missed calls then show even at
     * zero. Chatroom invites appear only when positive, and the chatroom item only with activity.
     * Example: true mode with all counts zero and no activity gives 4 items: 89, 62, 82, 63. count
     * must equal the number of flags set, and with none the array is empty.
     */
    private MenuItem[] buildNotificationMenu(final boolean forPopup)
    {
        int count = 0;
        int incomingMessageCount = 0;
        if (!forPopup)
        {
            incomingMessageCount = ChatMessage.getCount(1);
        }
        int missedCallsCount = ChatMessage.getCount(3);
        int voicemailCount = ChatMessage.getCount(4);
        // Only the chatroom invite count comes from MainController. The other counts come from
        // ChatMessage.getCount, one filter each.
        int chatRoomInvitesCount = MainController.getChatroomInviteCount();
        int outgoingMessagesCount = ChatMessage.getCount(6);
        int outgoingCallsCount = ChatMessage.getCount(7);
        
        boolean isIncomingMessagesEnabled = false;
        boolean showOutbox = false;
        boolean isVoiceEnabled = false;
        boolean isChatRoomInvitesEnabled = false;
        boolean showRoomActivity = false;
        boolean isMissedCallsEnabled = false;
        boolean showDialedCalls = false;
        
        // The ids differ by mode: 61 and 82 when true, 65 and 78 when false.
        int incomingId = 61;
        if (!forPopup)
        {
            incomingId = 65;
        }
        
        String incomingMessagesLabel = ChatMessage.getText(TEXT_4048);
        if (incomingMessageCount > 0)
        {
            incomingMessagesLabel += " (" + incomingMessageCount + ")";
            isIncomingMessagesEnabled = true;
            count++;
        }
       
        String dialedCallsLabel = ChatMessage.getText(TEXT_4092);
        if (outgoingCallsCount > 0)
        {
            count++;
            dialedCallsLabel += " (" + outgoingCallsCount + ")";
            showDialedCalls = true;
        }
        else if (forPopup)
        {
            showDialedCalls = true;
            count++;
        }
       
        String missedCallsLabel = ChatMessage.getText(TEXT_4029);
        if (missedCallsCount > 0)
        {
            count++;
            isMissedCallsEnabled = true;
            missedCallsLabel += " (" + missedCallsCount + ")";
        }
        else if (forPopup)
        {
            isMissedCallsEnabled = true;
            count++;
        }

        String voicemailLabel = ChatMessage.getText(TEXT_4049);
        if (voicemailCount > 0)
        {
            count++;
            voicemailLabel += " (" + voicemailCount + ")";
            isVoiceEnabled = true;
        }
        else if (forPopup)
        {
            isVoiceEnabled = true;
            count++;
        }

        String chatroomInvitesLabel = ChatMessage.getText(TEXT_4098);
        if (chatRoomInvitesCount > 0)
        {
            count++;
            chatroomInvitesLabel += " (" + chatRoomInvitesCount + ")";
            isChatRoomInvitesEnabled = true;
        }
        
        // Room activity is a flag, not a count, so its entry has no number in its label.
        if (app.hasChatroomActivity())
        {
            count++;
            showRoomActivity = true;
        }
        
        int outgoingId = 82;
        if (!forPopup)
        {
            outgoingId = 78;
        }
        
        String outboxLabel = ChatMessage.getText(TEXT_4074);
        if (outgoingMessagesCount > 0)
        {
            outboxLabel += " (" + outgoingMessagesCount + ")";
        }
        // Equivalent to forPopup or a positive outgoing count.
        if (forPopup || !forPopup && outgoingMessagesCount > 0)
        {
            count++;
            showOutbox = true;
        }

        // Entries are written in a fixed order that differs from the order of the checks above:
        // room activity, incoming, dialed, voicemail, outbox, missed, invites.
        MenuItem[] myMenu = new MenuItem[count];
        int index = 0;
        if (showRoomActivity)
        {
            myMenu[index++] = new MenuItem(60, ChatMessage.getText(TEXT_4064), null, true, false);
        }
        if (isIncomingMessagesEnabled)
        {
            // Only this entry passes forPopup as its last argument.
            myMenu[index++] = new MenuItem(incomingId, incomingMessagesLabel, null, true, forPopup);
        }
        if (showDialedCalls)
        {
            myMenu[index++] = new MenuItem(89, dialedCallsLabel, null, true, false);
        }
        if (isVoiceEnabled)
        {
            myMenu[index++] = new MenuItem(62, voicemailLabel, null, true, false);
        }
        if (showOutbox)
        {
            myMenu[index++] = new MenuItem(outgoingId, outboxLabel, null, true, false);
        }
        if (isMissedCallsEnabled)
        {
            myMenu[index++] = new MenuItem(63, missedCallsLabel, null, true, false);
        }
        if (isChatRoomInvitesEnabled)
        {
            // Invites are the last possible item, so index is not advanced.
            myMenu[index] = new MenuItem(64, chatroomInvitesLabel, null, true, false);
        }
        return myMenu;
    }
    
    /** Builds the group's entry labels rotated so that the search starts at startIndex. */
    private int findIndexInGroup(final String typedPrefix, BuddyGroup theGroup, int offset, int startIndex)
    {
        // Each label starts with offset + j + 1. With the group header at list position offset,
        // that number is the contact's list position. Example: header at 4, startIndex 9 and eight
        // visible contacts give rotation 5. The labels are then 10, 11, 12 for j = 5..7,
        // followed by 5 to 9 for j = 0..4. startIndex - offset must lie between 0 and the visible
        // count, because past the count the second loop reads beyond the vector. Every call in
        // this class passes -1, so the order is never rotated.
        int rotation = 0;
        // Only visible contacts get labels, so a hidden contact can never be matched.
        Vector v = theGroup.getVisibleContacts();  
        int visibleCount = v.size();
        String[] names = new String[visibleCount];
        if(startIndex != -1)
        {
            rotation = startIndex - offset;
        }
        
        int filledSlots = 0;
        for(int j = rotation;j < visibleCount;++j) // put finish part first
        {
            RosterItem aContact = (RosterItem)v.elementAt(j); 
            // Labels use displayName. A contact with an empty display name gives only its number
            // and a space, for example "5 ".
            names[filledSlots] = (offset + j +1) + " " + aContact.displayName;
            ++filledSlots;
        }
        
        for(int j = 0;j < rotation;++j) // put first part last
        {
            RosterItem aContact = (RosterItem)v.elementAt(j); 
            names[filledSlots] = (offset + j+1) + " " + aContact.displayName;
            ++filledSlots;
        }
        // The result goes to listModel.select unchanged. selectInGroup reads -1 as no match.
        return ChatMessage.lookupCode(names, typedPrefix);
    }

    /**
     * Sums MainController.counts, and lastPendingKind ends as the last type with a positive count. At
     * most one pending item is opened directly. A single type with several items opens that type's
     * list. Several types open the inbox, or an in-screen menu when inboxForSeveral is false.
     * Count indices map to record filters as 0 to 1, 1 to 3, 2 to 4, 5 to 6 and 6 to 7; 3 is auth
     * requests and 4 is chatrooms. With a total of 0, lastPendingKind stays -1 and nothing opens.
     * Example: counts 0, 2, 0 and so on give total 2 and one type, so list 3 opens.
     */
    public void openNotification(boolean inboxForSeveral)
    { 
        int total = 0; 
        int lastPendingKind = -1;
        int typeCount = 0;
        
        // Every index adds to total. An index with a positive count also raises typeCount and
        // becomes lastPendingKind, so the highest positive index wins.
        for(int i = 0; i < MainController.counts.length; ++i)
        {
            total += MainController.counts[i];
            if(MainController.counts[i] > 0)
            {
                typeCount++;
                lastPendingKind = i;  
            }
        }
        
        // Totals of 0 and 1 land here. With 0, lastPendingKind is -1 and the default case does
        // nothing.
        if(total <= 1)
        {
	        switch (lastPendingKind)
	        {
            case 0:
                { 
                    ChatMessage record = findFirstUnread(1);
                    if(record != null)
                    { 
                        this.handleRecord(1, record); 
                        return;
                    }
                    break;
                }
            case 1:
                {     
                    ChatMessage record = findFirstUnread(3);
                    if(record != null)
                    {
                        // The caller is looked up by the record's body. showCall gets the record's
                        // duration, that contact and the record's stored text.
                        RosterItem c = app.findContact(record.body);
                        String recordText = ChatMessage.getRecordField(3, record.requestId);
                        // The record is marked read before the refresh and acknowledged after the
                        // call screen is shown.
                        ChatMessage.markRecordRead(3, record.requestId, true);
                        refreshIfNeeded();
                        app.showCall(record.duration, c, recordText, app);
                        app.getConnection().markBuzzRead(record.password);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    ChatMessage record = findFirstUnread(4);
                    if(record != null)
                    {
                        // This case breaks instead of returning after handleRecord. Nothing
                        // follows the switch, so the effect is the same.
                        this.handleRecord(4, record);
                    }
                    break;
                }
            case 3:
                {
                    Vector v = MainController.getAuthRequests();
                    if(v != null && v.size() > 0)
                    {
                        RosterItem c = (RosterItem) v.elementAt(0); 
                        // All auth contacts become the selected contacts, while the details screen
                        // opens for the first request.
                        app.setSelectedContacts(MainController.getAuthContacts());
                        app.openContactDetails(1, c, true);
                        return;
                    }
                    break;
                }
            case 4:
                app.showChatrooms();
                return;
            case 5:
                // resendRecord finds its own record, so none is looked up here.
                resendRecord(); 
                return;
            case 6:
                {
                    ChatMessage record = findFirstUnread(7);
                    if(record != null)
                    {  
                        // The record opened is a copy made after marking the original read.
                        ChatMessage.markRecordRead(7, record.requestId, true);
                        ChatMessage copy = ChatMessage.copyMessage(record);
                        app.openRecord(15, copy);
                        return;
                    }
                    break;
                }
            default:
                break;
	        }
        } 
        else 
            if(typeCount == 1)
            {   
                // Lists follow the count-to-filter mapping: auth requests use list 5, and
                // chatrooms are shown directly.
                switch(lastPendingKind)
                {
                    case 0:
                        app.openRecordList(1, true);
                    	break;
                    case 1:
                        app.openRecordList(3, true);
                        break;
                    case 2:
                        app.openRecordList(4, true);
                    	break;
                    case 3:
                        app.openRecordList(5, true);
                       	break;
                    case 4:
                        app.showChatrooms(); 
                   	    break;
                    case 5:
                        app.openRecordList(6, true);
                   	    break;
                    case 6:
                        app.openRecordList(7, true);
                    	break;
                    default:
                        break;
                }
            }
            else
            {
                // true opens inbox 8, as case 101 does.
                if(inboxForSeveral)
                {
                    app.openInbox(8);
                }
                else
                {
                    // This screen becomes the chat view before the menu is built.
                    app.getConnection().setContactListView(this);
                    if(altMenu != null)
                    {
                        // Any old in-screen menu is dropped, so the new one is built from the
                        // current counts.
                        altMenu = null;
                    }
                    
                    MenuItem[] notificationEntries = buildNotificationMenu(false);
                    altMenu = new Menu(notificationEntries, -1, this, this, false, -1, 3);
                    // With altMenuOpen true, paintOverlay does not draw the notification icon
                    // while this menu is shown.
                    altMenuOpen = true; 
                    requestRepaint();
                }
            }
    }
  
    /**
     * Only IqPacket packets are handled. replyType 4 is the error path; any other value is a result.
     */
    public void onStanzaReceived(final XmlElement replyNode, final int replyType)
    { 
        if (!(replyNode instanceof IqPacket))
        {
            return; 
        }
        IqPacket packet = (IqPacket)replyNode; 
        if (replyType != 4)
        {
            if(ChatMessage.isPhoneValidationStanza(packet))
            { 
                // The code read from the packet is stored as phoneNumber even when it is null or
                // empty.
                final String key = ChatMessage.getValidateCode(packet);
                MainController settingsRecord = app.getDataForm();
                // A key counts only when it is non-null and non-empty; otherwise an error dialog
                // is shown.
                settingsRecord.phoneVerified = key != null && key.length() > 0;
                app.getDataForm().phoneNumber = key;  
                if(app.getDataForm().phoneVerified)
                {
                    // goBack leaves the progress screen before form 2 opens. A missing key shows
                    // dialog 43 instead, with app as listener.
                    app.goBack();
                    app.openForm(2);
                }
                else
                {
                    app.showDialog(43, null, null, ChatMessage.getText(TEXT_5012), app, null);
                }  
            }
            else if(ChatMessage.isRedirect(packet))
            {    
                String target = ChatMessage.getRedirect(packet);
                if (target != null)
                {
                    // A redirect with a target returns here, so the dialog below is shown only
                    // when no target was found.
                    app.followRedirect(packet, target);
                    return;
                }
            	app.showDialog(3, null, null, ChatMessage.getText(TEXT_4034), this, null);
            }
            else if(ChatMessage.isSetOrGetStanza(packet))
            {  
                // The allowbuzz query value is copied into the data form before form 1 opens.
                app.getDataForm().allowBuzz = ChatMessage.getQueryValue(packet, "allowbuzz");
                // The progress dialog is left first: going back after the form opened left the
                // form instead.
                app.goBack();
                app.openForm(1);
            }
            else if(ChatMessage.isInviteLang(packet))
            { 
                Vector inviteLanguages = ChatMessage.parseLanguages(packet);
                if(inviteLanguages != null && inviteLanguages.size() > 0)
                { 
                    // requestType must be non-null here. "voicemessage" selects composer mode 21,
                    // and anything else selects 20.
                    if(!app.requestType.equals("voicemessage"))
                    {
                        app.openComposer(20, inviteLanguages, false, null, null, 0L);
                    }
                    else
                    {
                        app.openComposer(21, inviteLanguages, false, null, null, 0L);
                    }
                    // Here goBack runs after openComposer.
                    app.goBack();
                }
                else
                {
                    // With no languages, the request type is turned into text and shown inside the
                    // TEXT_6057 message.
                    String requestLabel = ChatMessage.describeRequest(app.requestType);
                    app.showMessage(ChatMessage.formatMessage(TEXT_6057, requestLabel), false, false); 
                }
            }
            else if(ChatMessage.isGetRegistration(packet))
            {
                String currentEmail = ChatMessage.getEmail(packet);
                if(currentEmail == null)
                {
                    // A missing URL opens the form with an empty value.
                    currentEmail = "";
                }
            	// Form 21 opens with the email value, and goBack runs after it.
            	app.openFormWithValue(21, currentEmail);
            	app.goBack();
            }
        }
        else
        {
            // Any error text found is shown as a message at the end of this branch, after the
            // redirect handling.
            String errorText = ChatMessage.getErrorText(packet); 
            if (!ChatMessage.isRedirect(packet))
            {
                // A vCard response without error text still gets a message. A redirect shows the
                // dialog, and also its error text when there is one.
                if (errorText == null && ChatMessage.isInviteLang(packet))
                {
                    errorText = ChatMessage.getText(TEXT_9501);
                }
            }
            else
            {
                app.showDialog(3, null, null, ChatMessage.getText(TEXT_4034), this, null);
            }
            if (errorText != null)
            {
                app.showMessage(errorText, true, false);
            }
        }
    }
    
    /**
     * offset is the list position of theGroup's header. findGroup(groupPosition, true) yields the
     * group after that position, and each group's headerRow is read as its position. The loop
     * ends only on a match, on a null group, or when the group at the starting position comes
     * round again. Nothing is selected or repainted without a match.
     */
    private void selectInGroup(final String typedPrefix, final int startRow,
                    BuddyGroup theGroup, int offset)
    {
        if (theGroup != null)
        { 
            int groupPosition = offset;
            boolean searchDone = false;

            // startRow applies only to the first group. Each following group is searched with -1,
            // from its first visible contact.
            int indexOfBuddy = findIndexInGroup(typedPrefix, theGroup, offset, startRow); 
            // search the following groups until the walk wraps around to the start group
            while (indexOfBuddy == -1 && searchDone == false)
            {
                BuddyGroup nextGroup = listModel.findGroup(groupPosition, true);
                if (nextGroup != null)
                {
                    // groupPosition moves to each header found, so the next lookup starts past it.
                    groupPosition = nextGroup.headerRow;
                    if(nextGroup.headerRow != offset)
                    {
                        indexOfBuddy = findIndexInGroup(typedPrefix, nextGroup, groupPosition, -1);
                    }
                    else
                    {
                        searchDone = true;
                    }
                }
                else
                {
                    searchDone = true;
                }
            }
            
            if (indexOfBuddy != -1)
            {  
               // The matched index is selected and scrolled into view, and the app repaints.
               listModel.select(indexOfBuddy); 
               listModel.scrollToSelection();  
               app.repaint();
            } 
        }
    }
    
    /**
     * Values 1, 2, 3 and 6 reset the screen when it is current and no popup is open. 1 and 6 also
     * mark the app disconnected, whether or not this screen is current. Other values are ignored.
     */
    public void onNotification(int progressEvent)
    {
        if(progressEvent == 1 || 
           progressEvent == 2 || 
           progressEvent == 3 ||
           progressEvent == 6)
        {
            if(app.getCurrentScreen() == this)
            {
                if(!menuOpen)
                {
                    resetState();
                }
            }
            
            if(progressEvent == 6 ||
               progressEvent == 1)
            {
                app.setDisconnected(true);
            }
        }
    }
    
    /**
     * Shows the record first. Then, only if it is still unread, it is marked read for filters 1
     * and 4 or acknowledged for filter 3.
     */
    private void handleRecord(int activeFilter, ChatMessage j)
    {  
        app.showRecord(activeFilter, j, true);
        if(activeFilter == 1 || activeFilter == 4)
        {
            // busy false is what findFirstUnread treats as unread, so only unread records are
            // marked or acknowledged.
            if(!j.busy)
            {
                ChatMessage.markRecordRead(activeFilter, j.requestId, true);
            }
        }
        else if(activeFilter == 3)
        {
            if(!j.busy)
            {
                // Filter 3 records are acknowledged through the connection, using the record's
                // password field. They are not marked read locally here.
                app.getConnection().markBuzzRead(j.password);
            }
        }
    }
    
    /**
     * Marks the first unread outgoing record read, then opens a new record built from it. That
     * record takes its address from the original's body and keeps the same recordId and timestamp.
     */
    private void resendRecord()
    {
        ChatMessage j = findFirstUnread(6);
        if(j != null)
        {
            // The record is marked read before the new one is built, so a later call no longer
            // finds it unread.
            ChatMessage.markRecordRead(6, j.requestId, true);
            
            String outgoingText = ChatMessage.getRecordField(6, j.requestId);
           
            // The new record takes textOrName, the timestamp and the stored outgoing text; false
            // and null are fixed arguments.
            ChatMessage f = new ChatMessage(j.textOrName, false, null, j.timestamp, outgoingText);
            f.address = j.body;
            f.requestId = j.requestId;
            // The rebuilt record opens in record mode 12.
            app.openRecord(12, f);
        }
    }
    
    /**
     * A nonzero MainController state schedules a reconnect. Otherwise the cached notification icons
     * are cleared, except notificationFile and notificationVoicemail, and lastNotification falls
     * back to what is still unread.
     */
    public void resetState()
    {
        // Alerts and notifications are cleared on every call, before the state test.
        app.stopAlerts();
        app.clearNotifications();
        
        if(MainController.getState() != 0)
        {
            // On this path the icon cache and lastNotification are left as they are, and only the
            // reconnect is scheduled and flagged.
            app.scheduleReconnect(500);
            app.setReconnecting(true);
        }
        else
        {
            notificationBuzz = null;
            notificationMessage = null;
            notificationCall = null;
            notificationAuth = null;
            notificationChat = null;
            // unreadNotice gives the next notification to show. When it returns -1, paintOverlay
            // draws nothing.
            MainController.lastNotification = MainController.unreadNotice();
            requestRepaint();
        }
        
        // The options menu is rebuilt only while a RosterScreen screen is current.
        if(app.getCurrentScreen() instanceof RosterScreen)
        {
            this.onRefresh();
        }
    }
   
    /**
     * Stale while a menu rebuild was put off because a popup was open (see onRefresh).
     */
    public boolean isStale()
    {
        return needsRefresh;
    }

    /**
     * Resets first when stale, then always rebuilds the menu and reloads the list.
     */
    public void refreshIfNeeded()
    { 
        // The screen registers itself as the chat view first, as the constructor does, before any
        // reset.
        app.getConnection().setContactListView(this); 
        if(this.isStale())
        {
            this.resetState();
        } 
        this.onRefresh();
        // reload runs last, after the menu rebuild, and needs the listModel that closeMenu
        // creates.
        listModel.reload();
    }

    public void onEnter()
    {
        // measure runs before layout. The popup, when present, is resized to the current soft key
        // height and font, and the list takes focus last.
        this.listModel.measure();
        this.listModel.layout();
        if(popup != null)
        {
            popup.resize(softKeyHeight, font);
        }
        this.listModel.setFocused(true);
    }
  
    /**
     * Draws the pending notification icon only when no menu, popup, dialog or open soft key would
     * cover it.
     */
    public void paintOverlay(final Graphics g)
    {
        if(MainController.lastNotification != -1 && 
           !altMenuOpen &&
           !menuOpen &&
           (popupStack == null || popupStack.empty()) &&
           app.getActiveDialog() == null &&
           (popup == null || !popup.isOpen()))
        {
            int iconLength = 0;
            if(notificationMessage == null)
            {
                notificationMessage = app.getResources().loadIcon("notificationmessage");
            }
           
            if(notificationMessage == null)
            {
                // Example: with no message icon, iconLength is 0, so x is width - 7 and y is
                // height - softKeyHeight + softKeyHeight / 2. A 320 pixel height with a 30 pixel
                // bar gives 305.
                iconLength = 0;   
            }
            else
            {
                iconLength = notificationMessage.getHeight();
            }
            
            // right-aligned and vertically centred in the soft key bar
            final int x = width - 5 - 1 - iconLength - 1;
            // The message icon's height sets both offsets for every notification type. Example: a
            // 240 by 320 screen, a 30 pixel soft key bar and a 16 pixel icon give x 217 and y 297.
            final int y = height - softKeyHeight + (softKeyHeight - iconLength)/2;
          
            switch(MainController.lastNotification)
            {
            case 1:
                // A second load attempt for the message icon, in case the one above returned null.
                if(notificationMessage == null)
                {
                    notificationMessage = app.getResources().loadIcon("notificationmessage");
                }
                if(notificationMessage != null)
                {
                    g.drawImage(notificationMessage, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 2:
                if(notificationBuzz == null)
                {
                    notificationBuzz = app.getResources().loadIcon("notificationbuzz");
                }
                if(notificationBuzz != null)
                { 
                    g.drawImage(notificationBuzz, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 3:
                if(notificationCall == null)
                {
                    notificationCall = app.getResources().loadIcon("notificationcall");
                }
                if(notificationCall != null)
                {
                    g.drawImage(notificationCall, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 4:
                if(notificationAuth == null)
                {
                    notificationAuth = app.getResources().loadIcon("notificationauth");
                }
                if(notificationAuth != null)
                {
                    // The auth case draws without returning. break then ends the switch and the
                    // method, so the result matches the other cases.
                    g.drawImage(notificationAuth, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                if(notificationChat == null)
                {
                    notificationChat = app.getResources().loadIcon("notificationchat");
                }
                if(notificationChat != null)
                {
                    g.drawImage(notificationChat, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 6:
                if(notificationFile == null)
                {
                    notificationFile = app.getResources().loadIcon("notificationfile");
                }
                if(notificationFile != null)
                {
                    g.drawImage(notificationFile, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 7:
                if(notificationVoicemail == null)
                {
                    notificationVoicemail = app.getResources().loadIcon("notificationvoicemail");
                }
                if(notificationVoicemail != null)
                {
                    g.drawImage(notificationVoicemail, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            default:
                break;
            }
        }
    }
  
    /**
     * Statuses other than 2 and 4 pass null to setTitleIcon.
     */
    private void updateStatusIcon()
    {
        Image newIcon = null;
        switch(app.getPresence().status)
        {
        case 2:
            newIcon = app.getResources().loadIcon("away");
            break;
        case 4:
            newIcon = app.getResources().loadIcon("dnd");
            break;
        default:
            break;
        }  
        setTitleIcon(newIcon); 
        app.repaint();
    }
  
    public void onDialogTimeout(int id)
    {
        // Soft key 16 exits the application; every other id goes back.
        if(id == 16)
        {
            Nimbuzz.exit();
        }
        else
        {
            app.goBack();
        }
    }
    
    public void rightKeyPressed(int dialogID)
    {
        // Dismissal clears any pending confirmation before going back.
        super.pendingPrompt = -1;
        app.goBack();
    }

    public void onPackets(Contact[] phoneEntries)
    {
        // The entries are stored with true. goBack then leaves dialog 38, which leftKeyPressed
        // showed before the read began.
        app.storePhoneBook(phoneEntries, true);
        app.goBack();
    }
    
    public void setPayload(Object payload)
    {
        this.payload = payload;
        // The action runner receives the same object, so the modes set in onOptionChosen act on
        // it.
        app.getContactActionRunner().setItem(payload);
    }
    
    public void clearSelection()
    {
        selectedGroup = null;
        selectedContact = null;
        app.getContactActionRunner().clear();
    }

    /**
     * Replays the last dialog result, then creates listModel, installs it as the content and loads
     * app's groups into it. listModel is null until this runs.
     */
    public void closeMenu()
    {
        // lastDialogResult answers whatever prompt is pending, and leftKeyPressed then resets
        // pendingPrompt to -1.
        this.leftKeyPressed(app.getPresence().lastDialogResult);
        updateStatusIcon();
        // listModel must exist before setGroups and onRefresh use it.
        this.listModel = new ContactListModel(width, viewportHeight, 1, 1, this.font, this); 
        // The model is added as a screen item before it receives the groups.
        this.addItem(listModel);
        this.contactList = app.getGroups();
        listModel.setGroups(contactList);
        this.onRefresh();
    } 
    
    /**
     * Registers as the chat view. listModel is not created here, so closeMenu must run before any
     * method that uses the list.
     */
    public RosterScreen()
    {   
        app.getConnection().setContactListView(this);
        // popup is a MenuItem with id 1 built at the soft key height. onStart and onFinish shift
        // the viewport by its height.
        popup = new MenuItem(1, font, softKeyHeight, this);  
        popup.setEnabled(true);
        showMidHint = true;
    }
    
    public void showContactMenu()
    {  
        // Same entries as submenu 100, pushed as a popup titled with the TEXT_10009 text.
        pushPopup(MenuItem.create(buildMoreMenu(), this, this, ChatMessage.getText(TEXT_10009))); 
    }
    
    /**
     * These callbacks take no action on this screen.
     */
    public void onEnterKeyStub()
    { 
    }

    public void onLeftSoftKey()
    {
    } 
    
    public void onConnected()
    {
    }

    public void onFinished()
    {
    }

    public void onBytes(byte[] data, long progress)
    {
    }

    public void onItems(int type, Vector items)
    {
    }

    public void onFailure(Exception e, boolean fatal)
    {
    }

    public void onResult(int activeFilter, ChatMessage j)
    {
    }

    public void onData(byte[] data)
    {
    }

    public void addContacts(Vector contacts)
    {
        // The given vector replaces the model's groups. contactList still points at the vector
        // that closeMenu stored.
        listModel.setGroups(contacts);
    } 
 
    public void refreshContact(RosterItem c)
    {
        // updateContact runs before refresh, so the refresh shows the changed contact.
        listModel.updateContact(c);
        listModel.refresh();
    }
    
    public void refreshList()
    {
        listModel.refresh();
    }
   
    /**
     * onStart and onFinish shift viewportHeight by the soft key height in opposite directions.
     * They must be called in pairs, or the height drifts.
     */
    public synchronized void onStart()
    {
        // Example: a viewport of 280 and a popup height of 40 give 240 after onStart, and 280
        // again after onFinish.
        viewportHeight -= popup.getHeight();
        listModel.setHeight(viewportHeight);
    }
    
    public synchronized void onFinish()
    {
        viewportHeight += popup.getHeight();
        listModel.setHeight(viewportHeight);
    }
    
    public void onRightSoftKey()
    {
        // A chat notice opens the chats.
        if(MainController.lastNotification == 5)
        {
            app.showChatrooms();
            return;
        }
        // Opens notifications only while one is pending. false selects the in-screen menu when
        // several types are pending.
        if(MainController.lastNotification != -1)
            this.openNotification(false); 
    }

    /**
     * True only for a BuddyGroup in multi-select mode.
     */
    public boolean isGroupPayload()
    {
        Object current = this.payload;
        if (current instanceof BuddyGroup)
        {
            return ((BuddyGroup) current).isMultiSelect();
        }
        return false;
    }

    /**
     * A non-group payload is cast and wrapped in a one-element array, so a null payload gives an
     * array holding one null.
     */
    public RosterItem[] getSelectedContacts()
    {
        Object current = this.payload;
        if(!(current instanceof BuddyGroup))
        {
            return new RosterItem[] {(RosterItem)current};
        }
        // Any BuddyGroup reaches this line, multi-select or not, and gives its available contacts.
        return ((BuddyGroup)current).getAvailableContacts();
    }

    /**
     * The focused row's contacts: a contact, or a group's available contacts; none for other rows.
     */
    public RosterItem[] getFocusedContacts()
    {
        Object item = listModel.getSelectedItem();
        return item instanceof RosterItem ? new RosterItem[] {(RosterItem) item}
                : item instanceof BuddyGroup ? ((BuddyGroup) item).getAvailableContacts() : new RosterItem[0];
    }
    
    public void onException(Exception e)
    {
        if(e instanceof SecurityException)
        {
            // A SecurityException gets a fixed text with false. Any other exception shows its own
            // message with true.
            app.showMessage(ChatMessage.getText(TEXT_12021), false, false);
        }
        else
        {
            // getMessage may return null.
            app.showMessage(e.getMessage(), true, false);
        }
    }
    
    /**
     * Null when the widget has no unread items; otherwise the text depends on visible.
     */
    private String pendingLabel(ContactListGroup w)
    {
        if(w.getUnreadCount() > 0)
        {
            // A collapsed widget gives TEXT_4078 and an expanded one gives TEXT_4077, each
            // formatted with the widget's name. Case 83 switches between these two states.
            if(!w.expanded)
            { 
                return ChatMessage.formatMessage(TEXT_4078, w.name);
            } 
            return ChatMessage.formatMessage(TEXT_4077, w.name);
        }
        return null;
    }
 
    /**
     * Returns the first unread record. If every record is read, the loop leaves j at the last one,
     * and that record is returned. Null comes back only for a null or empty list.
     */
    private ChatMessage findFirstUnread(int filter)
    { 
        // false is passed to loadRecords, and the loop below scans the records in the order they
        // come back.
        Vector l = ChatMessage.loadRecords(filter, false);
        if(l != null && l.size() > 0)
        {
            ChatMessage j = null;
            for(int i = 0; i < l.size(); ++i)
            {
                j = (ChatMessage)l.elementAt(i);
                if(!j.busy)
                {
                    break;
                }
            }
            return j;
        } 
        return null;
    }
   
    public boolean handleKey(int keyCode, int action)
    {
        // Returns false for every key and action.
        return false;
    }
}
